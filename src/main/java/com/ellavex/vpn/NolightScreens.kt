package com.ellavex.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellavex.vpn.core.NolightUiState
import com.ellavex.vpn.core.SubscriptionState
import com.ellavex.vpn.core.VpnServer
import com.ellavex.vpn.vpn.NolightVpnConfigStore
import java.util.Locale
import kotlinx.coroutines.launch

private val PanelShape = RoundedCornerShape(14.dp)
private val ServerRowHeight = 60.dp
private val Gap = Arrangement.spacedBy(12.dp)

internal fun Modifier.panel(fill: Color, line: Color): Modifier = background(fill, PanelShape).border(1.dp, line, PanelShape)

@Composable
internal fun NText(
    text: String,
    color: Color = NolightColors.textPrimary,
    size: TextUnit = 15.sp,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
) {
    Text(text, modifier, color = color, fontSize = size, fontWeight = if (bold) FontWeight.SemiBold else null)
}

@Composable
internal fun NButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, primary: Boolean = true, onClick: () -> Unit) {
    val filled = primary && enabled
    Box(
        modifier.panel(if (filled) NolightColors.gold else NolightColors.surfaceElevated, NolightColors.strongBorder)
            .nolightPressable(enabled, Role.Button, onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        NText(text, if (filled) NolightColors.onAccent else if (enabled) NolightColors.textPrimary else NolightColors.textSecondary, bold = true)
    }
}

@Composable
private fun Field(label: String, value: String, keyboard: KeyboardType, onChange: (String) -> Unit) {
    NText(label, NolightColors.textSecondary, 13.sp)
    BasicTextField(
        value, onChange,
        Modifier.fillMaxWidth().panel(NolightColors.surface, NolightColors.strongBorder).padding(14.dp),
        singleLine = true,
        textStyle = TextStyle(color = NolightColors.textPrimary, fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        cursorBrush = SolidColor(NolightColors.gold),
    )
}

@Composable
private fun Heading(text: String, modifier: Modifier = Modifier) = NText(text, size = 24.sp, modifier = modifier, bold = true)

internal fun formatBytes(bytes: Long): String {
    val ru = Locale.forLanguageTag("ru")
    return if (bytes >= 1L shl 30) "%.1f ГБ".format(ru, bytes / 1_073_741_824.0) else "%.0f МБ".format(ru, bytes / 1_048_576.0)
}

/** onSubmit(null) asks for a code for the typed e-mail; onSubmit(code) signs in with it. */
@Composable
internal fun SignInScreen(email: MutableState<String>, challengeSent: Boolean, loading: Boolean, error: String?, onSubmit: (String?) -> Unit) {
    var code by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        NText(stringResource(R.string.app_name), NolightColors.gold, 32.sp, bold = true)
        NText("Вход по e-mail: пришлём одноразовый код.", NolightColors.textSecondary)
        Field("E-mail", email.value, KeyboardType.Email) { email.value = it }
        NButton(if (loading && !challengeSent) "Отправляем код…" else "Получить код", Modifier.fillMaxWidth(), !loading, !challengeSent) { onSubmit(null) }
        if (challengeSent) {
            NText("Код отправлен на ${email.value.trim()}", NolightColors.textSecondary)
            Field("Код из письма", code, KeyboardType.Number) { code = it }
            NButton(if (loading) "Проверяем код…" else "Войти", Modifier.fillMaxWidth(), !loading) { onSubmit(code) }
        }
        error?.let { NText(it, NolightColors.danger) }
    }
}

@Composable
internal fun HomeScreen(
    state: NolightUiState,
    isTogglingVpn: Boolean,
    target: VpnTransitionTarget,
    connectionIssue: String?,
    serverCheckIssue: String?,
    onToggleVpn: () -> Unit,
    onServerSelected: (VpnServer) -> Unit,
    onOpenPicker: () -> Unit,
) {
    val servers = state.servers
    val (status, color) = when {
        isTogglingVpn -> (if (target == VpnTransitionTarget.Disconnect) "Отключение…" else "Подключение…") to NolightColors.gold
        state.isProtected -> "Защищено" to NolightColors.green
        else -> "Не защищено" to NolightColors.textSecondary
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Gap) {
        NText(status, color, 28.sp, bold = true)
        NText(state.selectedServer?.let { "Сервер: ${it.displayName}" } ?: state.subscription.expiresText, NolightColors.textSecondary)
        NButton(if (state.isProtected) "Отключить" else "Подключить", Modifier.fillMaxWidth(), !isTogglingVpn, !state.isProtected, onToggleVpn)
        connectionIssue?.let { NText(it, NolightColors.danger) }
        serverCheckIssue?.let { NText(it, NolightColors.danger) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            NText("Серверы", size = 18.sp, modifier = Modifier.weight(1f), bold = true)
            NButton("Все серверы", primary = false, onClick = onOpenPicker)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(
                count = servers.size,
                key = HomeScreenItemsKey({ it.id }, servers),
                contentType = HomeScreenItemsContentType(HomeScreenItemsDefault, servers),
                itemContent = { index -> HomeScreenItemContent(servers, ServerRowHeight, state, isTogglingVpn, onServerSelected)(this, index) },
            )
        }
    }
}

/** Every server, favourites first; the favourite stars show once there are more than five servers. */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun ServerPickerScreen(
    state: NolightUiState,
    isTogglingVpn: Boolean,
    favorites: Set<String>,
    onToggleFavorite: (VpnServer) -> Unit,
    onServerSelected: (VpnServer) -> Unit,
    onClose: () -> Unit,
) {
    val servers = state.servers.sortedByDescending { it.code in favorites }
    Column(Modifier.fillMaxSize(), verticalArrangement = Gap) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Heading("Выбор сервера", Modifier.weight(1f))
            NButton("Закрыть", primary = false, onClick = onClose)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(
                count = servers.size,
                key = ItemKeyLookup({ (it as VpnServer).id }, servers) as (Int) -> Any,
                contentType = ItemContentTypeLookup(NullContentType, servers),
                itemContent = ServerPickerItemContent(
                    servers, ServerRowHeight, state, isTogglingVpn, favorites, onToggleFavorite, onServerSelected,
                ) as @Composable LazyItemScope.(Int) -> Unit,
            )
        }
    }
}

@Composable
internal fun ProfileScreen(subscription: SubscriptionState, email: String, displayName: String?, onSignOut: () -> Unit) {
    val card = Modifier.fillMaxWidth().panel(NolightColors.surface, NolightColors.border).padding(16.dp)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Gap) {
        Heading("Профиль")
        Column(card) {
            NText(displayName?.takeIf { it.isNotBlank() } ?: email, bold = true)
            NText(email, NolightColors.textSecondary)
        }
        Column(card, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            NText(subscription.planName, NolightColors.goldText, 18.sp, bold = true)
            NText(subscription.expiresText, if (subscription.active) NolightColors.textSecondary else NolightColors.danger)
            if (subscription.active) NText("Осталось дней: ${subscription.daysLeft}")
            val used = subscription.trafficUsedBytes
            val limit = subscription.trafficLimitBytes
            if (used != null || limit != null) {
                NText("Трафик: ${used?.let(::formatBytes) ?: "—"}" + limit?.let { " из ${formatBytes(it)}" }.orEmpty())
            }
        }
        NButton("Выйти", Modifier.fillMaxWidth(), primary = false, onClick = onSignOut)
    }
}

@Composable
internal fun SettingsScreen(
    themeMode: NolightThemeMode,
    onThemeChosen: (NolightThemeMode) -> Unit,
    installedApps: MutableState<List<InstalledAppOption>>,
    vpnConfigStore: NolightVpnConfigStore,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var excluded by remember { mutableStateOf(vpnConfigStore.excludedApps()) }
    LaunchedEffect(Unit) { installedApps.value = loadInstalledApps(context) }
    val apps = installedApps.value
    val onToggle: (String) -> Unit = { packageName ->
        excluded = if (packageName in excluded) excluded - packageName else excluded + packageName
        vpnConfigStore.saveExcludedApps(excluded)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Gap) {
        Heading("Настройки")
        NText("Тема", bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            NolightThemeMode.entries.forEach { mode ->
                NButton(mode.title, Modifier.weight(1f), primary = mode == themeMode) { onThemeChosen(mode) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                NText("Раздельное туннелирование", bold = true)
                NText("Отмеченные приложения работают без VPN", NolightColors.textSecondary, 13.sp)
            }
            NButton("Обновить", primary = false) { scope.launch { refreshInstalledApps(context, installedApps) } }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(
                count = apps.size,
                key = AppExclusionsItemsKey({ it.packageName }, apps),
                contentType = AppExclusionsItemsContentType(AppExclusionsItemsDefault, apps),
                itemContent = { index -> AppExclusionsItemContent(apps, excluded, onToggle)(this, index) },
            )
        }
        NText("Версия приложения: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", NolightColors.textSecondary, 13.sp)
        NText("Версия Xray: ${vpnConfigStore.xrayVersion() ?: "—"}", NolightColors.textSecondary, 13.sp)
    }
}
