package mx.jalsanix.viper;

/**
 * Índice de los recursos de esta app (iconos, imágenes, textos y colores).
 */
public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_fondo=0x7f05006a;
        public static int viper_acento=0x7f050313;
        public static int viper_al_aire=0x7f050314;
        public static int viper_escuchando=0x7f050315;
        public static int viper_fondo=0x7f050316;
        public static int viper_listo=0x7f050317;
        public static int viper_superficie=0x7f050318;
        public static int viper_texto=0x7f050319;
        public static int viper_texto_suave=0x7f05031a;
        private color() {}
    }

    public static final class drawable {
        public static int ic_bateria=0x7f07009c;
        public static int ic_campana=0x7f0700a3;
        public static int ic_colgar=0x7f0700a6;
        public static int ic_encima=0x7f0700a7;
        public static int ic_micro=0x7f0700ac;
        public static int ic_radio=0x7f0700b1;
        public static int ic_stat_viper=0x7f0700b3;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_foreground=0x7f0d0001;
        public static int ic_launcher_round=0x7f0d0002;
        private mipmap() {}
    }

    public static final class raw {
        public static int puente_viper=0x7f0f0001;
        public static int radio_alerta=0x7f0f0002;
        public static int radio_escucha=0x7f0f0003;
        public static int radio_toque=0x7f0f0004;
        public static int tono_enlace=0x7f0f0005;
        public static int tono_envio=0x7f0f0006;
        public static int tono_hablar=0x7f0f0007;
        private raw() {}
    }

    public static final class id {
        public static int barra=0x7f080054;
        public static int capaNativa=0x7f08005e;
        public static int chat=0x7f080066;
        private id() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout() {}
    }

    public static final class plurals {
        public static int rd_notif_canales=0x7f0e0001;
        private plurals() {}
    }

    public static final class string {
        public static int adjuntar_titulo=0x7f10001b;
        public static int app_nombre=0x7f10001d;
        public static int bat_autostart=0x7f10001f;
        public static int bat_luego=0x7f100020;
        public static int bat_permitir=0x7f100021;
        public static int bat_texto=0x7f100022;
        public static int bat_titulo=0x7f100023;
        public static int canal_abierto=0x7f100031;
        public static int canal_abierto_desc=0x7f100032;
        public static int canal_chat=0x7f100033;
        public static int canal_chat_desc=0x7f100034;
        public static int canal_radio=0x7f100035;
        public static int canal_radio_alerta=0x7f100036;
        public static int canal_radio_alerta_desc=0x7f100037;
        public static int canal_radio_desc=0x7f100038;
        public static int canal_ubic=0x7f100039;
        public static int canal_ubic_desc=0x7f10003a;
        public static int canal_voz=0x7f10003b;
        public static int canal_voz_desc=0x7f10003c;
        public static int chat_mensaje_nuevo=0x7f100040;
        public static int chat_yo=0x7f100041;
        public static int descarga_empezo=0x7f100059;
        public static int descarga_fallo=0x7f10005a;
        public static int err_sin_navegador=0x7f10005c;
        public static int err_sin_red=0x7f10005d;
        public static int err_sin_red_sub=0x7f10005e;
        public static int fallo_cerrar=0x7f100064;
        public static int fallo_titulo=0x7f100065;
        public static int gcm_defaultSenderId=0x7f100067;
        public static int google_api_key=0x7f100068;
        public static int google_app_id=0x7f100069;
        public static int google_crash_reporting_api_key=0x7f10006a;
        public static int google_storage_bucket=0x7f10006b;
        public static int mic_elige_en_uso=0x7f1000d0;
        public static int not_btn=0x7f100110;
        public static int not_texto=0x7f100112;
        public static int not_titulo=0x7f100113;
        public static int ob_ahora_no=0x7f100114;
        public static int ob_avisos_si_no=0x7f100115;
        public static int ob_avisos_texto=0x7f100116;
        public static int ob_avisos_titulo=0x7f100117;
        public static int ob_bateria_si_no=0x7f100118;
        public static int ob_bateria_texto=0x7f100119;
        public static int ob_bateria_titulo=0x7f10011a;
        public static int ob_encima_si_no=0x7f10011b;
        public static int ob_encima_texto=0x7f10011c;
        public static int ob_encima_titulo=0x7f10011d;
        public static int ob_listo=0x7f10011e;
        public static int ob_micro_si_no=0x7f10011f;
        public static int ob_micro_texto=0x7f100120;
        public static int ob_micro_titulo=0x7f100121;
        public static int ob_pantalla_si_no=0x7f100122;
        public static int ob_pantalla_texto=0x7f100123;
        public static int ob_pantalla_titulo=0x7f100124;
        public static int ob_permitir=0x7f100125;
        public static int ob_siguiente=0x7f100126;
        public static int project_id=0x7f10012c;
        public static int rd_alerta_canal_titulo=0x7f10012f;
        public static int rd_alerta_texto=0x7f100130;
        public static int rd_alerta_titulo=0x7f100131;
        public static int rd_habla_sin_canal=0x7f100132;
        public static int rd_habla_texto=0x7f100133;
        public static int rd_habla_titulo=0x7f100134;
        public static int rd_notif_atento=0x7f100135;
        public static int rd_notif_canal=0x7f100136;
        public static int rd_notif_titulo=0x7f100137;
        public static int reintentar=0x7f100138;
        public static int ub_evento_titulo=0x7f100149;
        public static int ub_fondo_btn=0x7f10014a;
        public static int ub_fondo_texto=0x7f10014b;
        public static int ub_fondo_titulo=0x7f10014c;
        public static int ub_notif_apagado=0x7f10014d;
        public static int ub_notif_con=0x7f10014e;
        public static int ub_notif_sin_permiso=0x7f10014f;
        public static int ub_notif_sola=0x7f100150;
        public static int ub_notif_titulo=0x7f100151;
        public static int ub_pausar=0x7f100152;
        public static int ub_pet_texto=0x7f100153;
        public static int ub_pet_titulo=0x7f100154;
        public static int ub_ruta_fecha=0x7f100155;
        public static int ub_ruta_hoy=0x7f100156;
        public static int ub_ruta_manana=0x7f100157;
        public static int ub_ruta_sin_nombre=0x7f100158;
        public static int ub_ruta_texto=0x7f100159;
        public static int ub_ruta_titulo=0x7f10015a;
        public static int upd_actualizar=0x7f10015b;
        public static int upd_bajando=0x7f10015c;
        public static int upd_cuerpo=0x7f10015d;
        public static int upd_fallo=0x7f10015e;
        public static int upd_luego=0x7f10015f;
        public static int upd_permiso_texto=0x7f100160;
        public static int upd_permiso_titulo=0x7f100161;
        public static int upd_titulo=0x7f100162;
        public static int vz_alguien=0x7f100163;
        public static int vz_altavoz=0x7f100164;
        public static int vz_aviso_enviado=0x7f100165;
        public static int vz_colgar=0x7f100166;
        public static int vz_conectando=0x7f100167;
        public static int vz_contestar=0x7f100168;
        public static int vz_cuenta_telecom=0x7f100169;
        public static int vz_cuenta_telecom_desc=0x7f10016a;
        public static int vz_elegir=0x7f10016b;
        public static int vz_err_apagado=0x7f10016c;
        public static int vz_err_canales=0x7f10016d;
        public static int vz_err_espera=0x7f10016e;
        public static int vz_err_generico=0x7f10016f;
        public static int vz_err_libreta=0x7f100170;
        public static int vz_err_micro=0x7f100171;
        public static int vz_err_muchas=0x7f100172;
        public static int vz_err_no_disponible=0x7f100173;
        public static int vz_err_pendiente=0x7f100174;
        public static int vz_err_permiso=0x7f100175;
        public static int vz_err_plataforma=0x7f100176;
        public static int vz_err_red=0x7f100177;
        public static int vz_err_sesion=0x7f100178;
        public static int vz_err_sin_avisos=0x7f100179;
        public static int vz_err_sin_micro=0x7f10017a;
        public static int vz_err_sin_respuesta=0x7f10017b;
        public static int vz_escuchando=0x7f10017c;
        public static int vz_finalizar=0x7f10017d;
        public static int vz_hablando=0x7f10017e;
        public static int vz_hablando_otro=0x7f10017f;
        public static int vz_hablar=0x7f100180;
        public static int vz_listo=0x7f100181;
        public static int vz_llamando=0x7f100182;
        public static int vz_notif_canal=0x7f100183;
        public static int vz_notif_entrante=0x7f100184;
        public static int vz_notif_hablando=0x7f100185;
        public static int vz_notif_hablar=0x7f100186;
        public static int vz_notif_perdida_cuerpo=0x7f100187;
        public static int vz_notif_perdida_titulo=0x7f100188;
        public static int vz_notif_soltar=0x7f100189;
        public static int vz_rechazar=0x7f10018a;
        private string() {}
    }

    public static final class style {
        public static int Tema_Viper=0x7f110198;
        public static int Tema_Viper_Arranque=0x7f110199;
        public static int Tema_Viper_Llamada=0x7f11019a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
        public static int file_paths=0x7f130002;
        public static int network_security_config=0x7f130003;
        private xml() {}
    }
}
