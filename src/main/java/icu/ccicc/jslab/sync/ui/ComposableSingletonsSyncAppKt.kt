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

/**
 * Every value here is a composable that captures no state and is held once, so repeated uses pass
 * the same instance instead of a new lambda on each recomposition.
 */
internal object `ComposableSingletons$SyncAppKt` {
  val `lambda$1716062695`: @Composable RowScope.() -> Unit = {
    Text("重新读取")
  }

  val `lambda$1451415205`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val `lambda$-335570432`: @Composable () -> Unit = {
    Text("重新读取脚本数据？")
  }

  val `lambda$-467894177`: @Composable () -> Unit = {
    Text("当前编辑内容会被设备上的最新数据替换。请先导出需要保留的修改。")
  }

  val `lambda$433890409`: @Composable RowScope.() -> Unit = {
    Text("保留并返回")
  }

  val `lambda$1337287153`: @Composable RowScope.() -> Unit = {
    Text("继续编辑")
  }

  val `lambda$-612158886`: @Composable RowScope.() -> Unit = {
    Text("放弃修改", color = MaterialTheme.colorScheme.error)
  }

  val `lambda$-1485418973`: @Composable () -> Unit = {
    Icon(Icons.Outlined.EditNote, contentDescription = null)
  }

  val `lambda$-1617742718`: @Composable () -> Unit = {
    Text("有未保存的修改")
  }

  val `lambda$-1750066463`: @Composable () -> Unit = {
    Text("修改尚未保存到设备，可保留为手机草稿，稍后继续编辑。")
  }

  val `lambda$-207195734`: @Composable RowScope.() -> Unit = {
    Text("确认覆盖")
  }

  val `lambda$-471843224`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val `lambda$2036138435`: @Composable () -> Unit = {
    Text("覆盖同名脚本？")
  }

  val `lambda$-1101366224`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Close, contentDescription = "关闭提示", modifier = Modifier.size(18.dp))
  }

  /**
   * The step labels are fixed strings, so their order and zero padding come from these literals,
   * not from the call positions.
   */
  val `lambda$570483553`: @Composable ColumnScope.() -> Unit = {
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
   * This passes the shared column content above instead of an inline block, so the panel gets the
   * same instance every time.
   */
  val `lambda$363307594`: @Composable LazyItemScope.() -> Unit = {
    Panel(`lambda$570483553`)
  }

  val `lambda$1129049288`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = "刷新脚本")
  }

  val `lambda$-721494251`: @Composable () -> Unit = {
    Text("搜索脚本名称")
  }

  val `lambda$-703067498`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
  }

  val `lambda$1421199998`: @Composable RowScope.() -> Unit = {
    Text("重试握手", maxLines = 1)
  }

  val `lambda$-1001711348`: @Composable () -> Unit = {
    Icon(Icons.Outlined.Storage, contentDescription = null)
  }

  val `lambda$-1533666600`: @Composable () -> Unit = {
    Text("导出到手机")
  }

  val `lambda$348054901`: @Composable () -> Unit = {
    Icon(Icons.Outlined.FileDownload, contentDescription = null)
  }

  val `lambda$1368367287`: @Composable () -> Unit = {
    Text("重命名")
  }

  val `lambda$-1044878508`: @Composable () -> Unit = {
    Icon(Icons.Outlined.DriveFileRenameOutline, contentDescription = null)
  }

  val `lambda$-24566122`: @Composable () -> Unit = {
    Text("删除", color = MaterialTheme.colorScheme.error)
  }

  val `lambda$1857155379`: @Composable () -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
  }

  val `lambda$1435933284`: @Composable RowScope.() -> Unit = {
    Text("继续编辑")
  }

  val `lambda$1962615418`: @Composable ColumnScope.() -> Unit = {
    Text("JSLab Sync", style = MaterialTheme.typography.titleLarge)
    Text("JSLab 脚本同步器", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  val `lambda$-781203407`: @Composable LazyItemScope.() -> Unit = {
    Panel(`lambda$1962615418`)
  }

  val `lambda$1724011627`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "JSLab Sync 1.0.1\nsync.example",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
  }

  val `lambda$-1958078509`: @Composable RowScope.() -> Unit = {
    Text("知道了")
  }

  val `lambda$-2133791060`: @Composable () -> Unit = {
    Text("无法打开链接")
  }

  val `lambda$-256522165`: @Composable () -> Unit = {
    Text("请在手机上安装或启用浏览器后重试。")
  }

  val `lambda$-1010534657`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  val `lambda$-1005120573`: @Composable () -> Unit = {
    Text("文件名")
  }

  val `lambda$-1988113950`: @Composable () -> Unit = {
    Text("hello.js")
  }

  /**
   * This hint only describes the .js suffix and the 128-character limit; the text does not enforce
   * either.
   */
  val `lambda$-1241440304`: @Composable () -> Unit = {
    Text("使用 .js 后缀，最多 128 字符")
  }

  /**
   * This bar is called with a fixed 0 and an empty handler, so interacting with it changes nothing
   * in this sample.
   */
  val `lambda$-1419063215`: @Composable () -> Unit = {
    BottomNavigation(0) {}
  }

  // Sample workspace with a connected device and two scripts.
  val `lambda$128693531`: @Composable (PaddingValues) -> Unit = { padding ->
    Column(Modifier.padding(padding)) {
      // The header goes inside the padded column because this scaffold sets no top bar.
      Header("JSLab Sync")
      // The nine empty lambdas fill WorkspaceScreen's handler parameters in order, so the sample
      // does nothing when tapped. Adding, removing or reordering handlers there means updating
      // this call and the empty-workspace call below together.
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
   * Scaffold hands its inner padding to the content lambda, which applies it to the column so the
   * content sits clear of the bottom bar.
   */
  val `lambda$1851229068`: @Composable () -> Unit = {
    Scaffold(
        bottomBar = `lambda$-1419063215`,
        containerColor = MaterialTheme.colorScheme.background,
        content = `lambda$128693531`,
    )
  }

  /**
   * This is the same fixed 0 and empty handler as the other sample's bar, kept as a separate value
   * for the empty workspace.
   */
  val `lambda$-913336857`: @Composable () -> Unit = {
    BottomNavigation(0) {}
  }

  // Empty workspace with no device.
  val `lambda$-1646459471`: @Composable (PaddingValues) -> Unit = { padding ->
    Column(Modifier.padding(padding)) {
      Header("JSLab Sync")
      // The same nine no-op handlers as the populated sample, so keep their count and order
      // matched with it.
      WorkspaceScreen(ScreenState(), LinkState(), {}, {}, {}, {}, {}, {}, {}, {}, {})
    }
  }

  val `lambda$338310050`: @Composable () -> Unit = {
    Scaffold(
        bottomBar = `lambda$-913336857`,
        containerColor = MaterialTheme.colorScheme.background,
        content = `lambda$-1646459471`,
    )
  }
}
