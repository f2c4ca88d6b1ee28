package mx.jalsanix.viper.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Excepción de batería y pantalla de autoinicio del fabricante.
 */
object Bateria {

    /** ¿La app quedó exenta de la optimización de batería? */
    fun exenta(ctx: Context): Boolean {
        // Any failure counts as exempt, so callers will not prompt on error.
        return try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        } catch (e: Throwable) { true }   // ante la duda, no molestar
    }

    /**
     * Pide la exención con REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
     * Si falla, abre la lista de ajustes.
     */
    fun pedir(act: Activity) {
        // Asks directly for this package. If no activity handles it, startActivity throws and the
        // general optimization list opens instead.
        try {
            act.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${act.packageName}")
                )
            )
        } catch (e: Throwable) {
            try {
                act.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e: Throwable) { Bitacora.e("Batería: no se pudo abrir el ajuste", e) }
        }
    }

    /** ¿Es un fabricante conocido por apagar por su cuenta a las apps en segundo plano? */
    fun pideInicioAutomatico(): Boolean {
        // Substring match on "manufacturer brand" lowercased. For example "Xiaomi Redmi" becomes
        // "xiaomi redmi" and matches. Any name containing an entry also matches.
        val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return listOf("xiaomi", "redmi", "poco", "huawei", "honor", "oppo",
            "realme", "vivo", "oneplus", "letv", "meizu", "asus", "samsung")
            .any { it in m }
    }

    /**
     * Abre la pantalla de autoinicio del fabricante. Se prueban varias rutas
     * conocidas; si ninguna existe, se abren los detalles de la app.
     */
    fun abrirInicioAutomatico(ctx: Context) {
        // Order matters: the first entry that resolves wins. For Huawei the startup list is tried
        // before ProtectActivity.
        val candidatos = listOf(
            // Xiaomi
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            // Huawei
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
            // Oppo (ColorOS)
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
            // Vivo
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            // OnePlus
            "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
            // Samsung
            "com.samsung.android.lool" to "com.samsung.android.sm.battery.ui.BatteryActivity",
            // Asus
            "com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity",
        )
        for ((paquete, clase) in candidatos) {
            try {
                // NEW_TASK because ctx may not be an Activity.
                val i = Intent().setComponent(ComponentName(paquete, clase))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Launch only components that exist on this device. Any exception moves on to the
                // next candidate.
                if (ctx.packageManager.resolveActivity(i, 0) != null) {
                    ctx.startActivity(i)
                    return
                }
            } catch (e: Throwable) {}
        }
        // Ninguna ruta: detalles de la app.
        try {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Throwable) { Bitacora.e("Batería: no se pudo abrir los detalles de la app", e) }
    }
}
