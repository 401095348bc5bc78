/*
 * Holds the fixed composable content for the sync app's dialogs, setup and about panels, script
 * menu items, file-name field and two sample screens, each as a property of one singleton object.
 * Because every slot is a property of an object, callers get the same lambda instance on every
 * recomposition instead of building a new one inline. The receiver type of each lambda fixes where
 * it can go: RowScope slots fill button content, ColumnScope slots fill columns, LazyItemScope
 * slots are lazy-list items, and plain slots fill title, text, icon or label parameters. The
 * preview slots chain together: a Scaffold gets a bottom bar and a workspace lambda, and the
 * workspace applies the Scaffold's padding before drawing the header and WorkspaceScreen.
 */
package icu.ccicc.jslab.sync.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DriveFileRenameOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icu.ccicc.jslab.sync.ScreenState
import icu.ccicc.jslab.sync.data.ConnectionPhase
import icu.ccicc.jslab.sync.data.LinkState
import icu.ccicc.jslab.sync.data.WearDevice
import icu.ccicc.jslab.sync.protocol.ScriptFile

internal object SyncAppSlots {
  /**
   * The confirm and dismiss slots of the reload dialog take a RowScope receiver so they fit a
   * Material3 button's content parameter; the title and text below are plain slots for the dialog
   * body.
   */
  val reloadConfirm: @Composable RowScope.() -> Unit = {
    Text("重新读取")
  }

  val reloadDismiss: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val reloadTitle: @Composable () -> Unit = {
    Text("重新读取脚本数据？")
  }

  val reloadText: @Composable () -> Unit = {
    Text("当前编辑内容会被设备上的最新数据替换。请先导出需要保留的修改。")
  }

  val leaveKeep: @Composable RowScope.() -> Unit = {
    Text("保留并返回")
  }

  val leaveContinue: @Composable RowScope.() -> Unit = {
    Text("继续编辑")
  }

  /**
   * Of the three leave-dialog choices, only discarding is tinted with the theme's error color,
   * marking it as the destructive choice.
   */
  val leaveDiscard: @Composable RowScope.() -> Unit = {
    Text("放弃修改", color = MaterialTheme.colorScheme.error)
  }

  val leaveIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.EditNote, contentDescription = null)
  }

  val leaveTitle: @Composable () -> Unit = {
    Text("有未保存的修改")
  }

  val leaveText: @Composable () -> Unit = {
    Text("修改尚未保存到设备，可保留为手机草稿，稍后继续编辑。")
  }

  val overwriteConfirm: @Composable RowScope.() -> Unit = {
    Text("确认覆盖")
  }

  val overwriteDismiss: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val overwriteTitle: @Composable () -> Unit = {
    Text("覆盖同名脚本？")
  }

  /**
   * This icon carries a contentDescription because nothing else labels the close action. Icons
   * that sit beside a text label pass null.
   */
  val noticeCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "关闭提示", modifier = Modifier.size(18.dp))
  }

  /**
   * Each SetupStep call takes a numbered string, a title and a description. The order of the calls
   * is the order the steps appear, so the number strings must be kept in step with that order by
   * hand.
   */
  val setupSteps: @Composable ColumnScope.() -> Unit = {
    Text("使用步骤", style = MaterialTheme.typography.titleMedium)
    SetupStep("01", "连接设备", "在小米运动健康中配对并连接手环或手表。")
    SetupStep("02", "打开 JSLab", "在手环或手表上安装并打开 JSLab。")
    SetupStep("03", "确认授权", "首次使用时，按小米运动健康提示允许设备管理。")
    Text(
        "握手成功后会自动显示脚本。也可先新建或导入手机草稿。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
  }

  /**
   * Wrapping setupSteps in Panel under a LazyItemScope receiver lets the setup card be handed
   * straight to a lazy list as an item.
   */
  val setupPanel: @Composable LazyItemScope.() -> Unit = {
    Panel(setupSteps)
  }

  val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = "刷新脚本")
  }

  val searchPlaceholder: @Composable () -> Unit = {
    Text("搜索脚本名称")
  }

  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
  }

  /**
   * maxLines = 1 keeps the retry label on one line so the row holding it does not grow taller.
   */
  val retryHandshakeLabel: @Composable RowScope.() -> Unit = {
    Text("重试握手", maxLines = 1)
  }

  val storageIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Storage, contentDescription = null)
  }

  val exportLabel: @Composable () -> Unit = {
    Text("导出到手机")
  }

  val exportIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.FileDownload, contentDescription = null)
  }

  val renameLabel: @Composable () -> Unit = {
    Text("重命名")
  }

  val renameIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
  }

  val deleteLabel: @Composable () -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }

  val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
  }

  val resumeDraftLabel: @Composable RowScope.() -> Unit = {
    Text("继续编辑")
  }

  val aboutContent: @Composable ColumnScope.() -> Unit = {
    Text("JSLab Sync", style = MaterialTheme.typography.titleLarge)
    Text("JSLab 脚本同步器", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  val aboutPanel: @Composable LazyItemScope.() -> Unit = {
    Panel(aboutContent)
  }

  /**
   * fillMaxWidth makes the footer span its list item, and the newline in the string splits it into
   * two lines.
   */
  val versionFooter: @Composable LazyItemScope.() -> Unit = {
    Text(
        "JSLab Sync 1.0.1\nsync.example",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
  }

  val linkFailedConfirm: @Composable RowScope.() -> Unit = {
    Text("知道了")
  }

  val linkFailedTitle: @Composable () -> Unit = {
    Text("无法打开链接")
  }

  val linkFailedText: @Composable () -> Unit = {
    Text("请在手机上安装或启用浏览器后重试。")
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val fileNameLabel: @Composable () -> Unit = {
    Text("文件名")
  }

  val fileNamePlaceholder: @Composable () -> Unit = {
    Text("hello.js")
  }

  /**
   * The hint only states the .js suffix and the 128-character limit; nothing in this slot checks
   * the name against them.
   */
  val fileNameHint: @Composable () -> Unit = {
    Text("使用 .js 后缀，最多 128 字符")
  }

  /**
   * BottomNavigation gets 0 and an empty trailing lambda, so taps on this preview bar have no
   * effect.
   */
  val previewBottomBar: @Composable () -> Unit = {
    BottomNavigation(0) {}
  }

  // Sample workspace with a connected device and two scripts.
  val previewWorkspace: @Composable (PaddingValues) -> Unit = { padding ->
    Column(Modifier.padding(padding)) {
      Header("JSLab Sync")
      // The arguments are positional, so the nine empty lambdas must stay in the order of
      // WorkspaceScreen's callback parameters. The LinkState is in the Ready phase with two files,
      // so the list view is filled instead of the setup view.
      WorkspaceScreen(
          ScreenState(),
          LinkState(
              device = WearDevice("preview", "Xiaomi Smart Band 9 Pro"),
              phase = ConnectionPhase.Ready,
              files = listOf(ScriptFile("hello.js", 1024L), ScriptFile("clock.ui.js", 4608L)),
              syncedAt = 1792646400000L,
          ),
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
          {},
      )
    }
  }

  /**
   * Scaffold hands its inner padding to previewWorkspace, whose Column applies it so the content
   * clears the bottom bar.
   */
  val previewScreen: @Composable () -> Unit = {
    Scaffold(
        bottomBar = previewBottomBar,
        containerColor = MaterialTheme.colorScheme.background,
        content = previewWorkspace,
    )
  }

  /**
   * Same as previewBottomBar, kept as its own slot for the empty preview.
   */
  val emptyPreviewBottomBar: @Composable () -> Unit = {
    BottomNavigation(0) {}
  }

  // Empty workspace with no device.
  val emptyPreviewWorkspace: @Composable (PaddingValues) -> Unit = { padding ->
    Column(Modifier.padding(padding)) {
      Header("JSLab Sync")
      // LinkState() with no arguments uses its defaults, so the workspace draws from that default
      // state and the preview shows no files.
      WorkspaceScreen(ScreenState(), LinkState(), {}, {}, {}, {}, {}, {}, {}, {}, {})
    }
  }

  val emptyPreviewScreen: @Composable () -> Unit = {
    Scaffold(
        bottomBar = emptyPreviewBottomBar,
        containerColor = MaterialTheme.colorScheme.background,
        content = emptyPreviewWorkspace,
    )
  }
}
