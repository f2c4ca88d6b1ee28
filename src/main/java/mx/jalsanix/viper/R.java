package mx.jalsanix.viper;

public final class R {
    private R() {}

    public static final class color {
        public static int viper_acento = 0x7f050313;
        public static int viper_al_aire = 0x7f050314;
        public static int viper_escuchando = 0x7f050315;
        public static int viper_fondo = 0x7f050316;
        public static int viper_listo = 0x7f050317;
        public static int viper_superficie = 0x7f050318;
        public static int viper_texto = 0x7f050319;
        public static int viper_texto_suave = 0x7f05031a;
        public static int ic_launcher_fondo = 0x7f05006a;

        private color() {}
    }

    public static final class drawable {
        public static int ic_bateria = 2131165340;
        public static int ic_campana = 2131165347;
        public static int ic_colgar = 2131165350;
        public static int ic_encima = 2131165351;
        public static int ic_micro = 2131165356;
        public static int ic_radio = 2131165361;
        public static int ic_stat_viper = 2131165363;

        private drawable() {}
    }

    public static final class id {
        public static int barra = 2131230804;
        public static int capaNativa = 2131230814;
        public static int chat = 2131230822;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class plurals {
        public static int ml_notif_cerca = 2131623936;
        public static int rd_notif_canales = 2131623938;

        private plurals() {}
    }

    public static final class raw {
        public static int aviso_alegre = 2131689472;
        public static int aviso_arpegio = 2131689473;
        public static int aviso_burbuja = 2131689474;
        public static int aviso_campanita = 2131689475;
        public static int aviso_cristal = 2131689476;
        public static int aviso_gong = 2131689477;
        public static int aviso_gota = 2131689478;
        public static int aviso_marimba = 2131689479;
        public static int aviso_suave = 2131689480;
        public static int aviso_timbre = 2131689481;
        public static int panico_sirena = 2131689483;
        public static int puente_viper = 2131689484;
        public static int radio_alerta = 2131689485;
        public static int radio_escucha = 2131689486;
        public static int radio_toque = 2131689487;
        public static int tono_enlace = 2131689488;
        public static int tono_envio = 2131689489;
        public static int tono_hablar = 2131689490;

        private raw() {}
    }

    public static final class string {
        public static int adjuntar_titulo = 2131755035;
        public static int app_nombre = 2131755037;
        public static int bat_autostart = 2131755039;
        public static int bat_luego = 2131755040;
        public static int bat_permitir = 2131755041;
        public static int bat_texto = 2131755042;
        public static int bat_titulo = 2131755043;
        public static int canal_abierto = 2131755057;
        public static int canal_abierto_desc = 2131755058;
        public static int canal_chat = 2131755059;
        public static int canal_chat_desc = 2131755060;
        public static int canal_chat_tono = 2131755061;
        public static int canal_chat_tono_desc = 2131755062;
        public static int canal_malla = 2131755063;
        public static int canal_malla_aviso = 2131755064;
        public static int canal_malla_aviso_desc = 2131755065;
        public static int canal_malla_desc = 2131755066;
        public static int canal_panico = 2131755067;
        public static int canal_panico_desc = 2131755068;
        public static int canal_radio = 2131755069;
        public static int canal_radio_alerta = 2131755070;
        public static int canal_radio_alerta_desc = 2131755071;
        public static int canal_radio_desc = 2131755072;
        public static int canal_ubic = 2131755073;
        public static int canal_ubic_desc = 2131755074;
        public static int canal_voz = 2131755075;
        public static int canal_voz_desc = 2131755076;
        public static int chat_mensaje_nuevo = 2131755080;
        public static int chat_yo = 2131755081;
        public static int descarga_empezo = 2131755105;
        public static int descarga_fallo = 2131755106;
        public static int err_sin_navegador = 2131755108;
        public static int err_sin_red = 2131755109;
        public static int err_sin_red_sub = 2131755110;
        public static int fallo_cerrar = 2131755116;
        public static int fallo_titulo = 2131755117;
        public static int gcm_defaultSenderId = 2131755119;
        public static int google_api_key = 2131755120;
        public static int google_app_id = 2131755121;
        public static int google_crash_reporting_api_key = 2131755122;
        public static int google_storage_bucket = 2131755123;
        public static int mic_elige_en_uso = 2131755224;
        public static int ml_a_saltos = 2131755225;
        public static int ml_aj_guardar = 2131755226;
        public static int ml_aj_nombre = 2131755227;
        public static int ml_aj_pin = 2131755228;
        public static int ml_aj_pin_nota = 2131755229;
        public static int ml_aj_reinicia = 2131755230;
        public static int ml_aj_saltos = 2131755231;
        public static int ml_ajustes = 2131755232;
        public static int ml_ajustes_cerrar = 2131755233;
        public static int ml_alerta = 2131755234;
        public static int ml_alerta_sin_texto = 2131755235;
        public static int ml_alguien = 2131755236;
        public static int ml_apagada = 2131755237;
        public static int ml_apagada_por = 2131755238;
        public static int ml_apagar = 2131755239;
        public static int ml_arrancando = 2131755240;
        public static int ml_atajo_corto = 2131755241;
        public static int ml_atajo_largo = 2131755242;
        public static int ml_aviso_alerta = 2131755243;
        public static int ml_aviso_texto = 2131755244;
        public static int ml_bitacora = 2131755245;
        public static int ml_bitacora_vacia = 2131755246;
        public static int ml_boton_sin_red = 2131755247;
        public static int ml_boton_sin_red_sub = 2131755248;
        public static int ml_bt_apagado = 2131755249;
        public static int ml_buscando = 2131755250;
        public static int ml_cerca_apagada = 2131755251;
        public static int ml_cerca_nadie = 2131755252;
        public static int ml_cerca_titulo = 2131755253;
        public static int ml_colonia_malla = 2131755254;
        public static int ml_conectada = 2131755255;
        public static int ml_dar_permisos = 2131755256;
        public static int ml_directo = 2131755257;
        public static int ml_encender_bt = 2131755258;
        public static int ml_encender_ubic = 2131755259;
        public static int ml_enviar = 2131755260;
        public static int ml_et_alerta = 2131755261;
        public static int ml_et_error = 2131755262;
        public static int ml_et_fin_panico = 2131755263;
        public static int ml_et_panico = 2131755264;
        public static int ml_et_sistema = 2131755265;
        public static int ml_et_texto = 2131755266;
        public static int ml_et_vecino = 2131755267;
        public static int ml_et_voz = 2131755268;
        public static int ml_ev_apagada = 2131755269;
        public static int ml_ev_conectado = 2131755270;
        public static int ml_ev_encendida = 2131755271;
        public static int ml_ev_fin_panico = 2131755272;
        public static int ml_ev_voz = 2131755273;
        public static int ml_explicacion = 2131755274;
        public static int ml_faltan_permisos = 2131755275;
        public static int ml_habla = 2131755276;
        public static int ml_habla_otro = 2131755277;
        public static int ml_hablas = 2131755278;
        public static int ml_hace_s = 2131755279;
        public static int ml_internet_vuelve = 2131755280;
        public static int ml_manten_para_hablar = 2131755281;
        public static int ml_mantener = 2131755282;
        public static int ml_motivo_bateria = 2131755283;
        public static int ml_motivo_internet = 2131755284;
        public static int ml_motivo_mano = 2131755285;
        public static int ml_motivo_tiempo = 2131755286;
        public static int ml_nadie_cerca = 2131755287;
        public static int ml_notif_arrancando = 2131755288;
        public static int ml_notif_buscando = 2131755289;
        public static int ml_notif_internet = 2131755290;
        public static int ml_notif_titulo = 2131755291;
        public static int ml_panico_fin = 2131755292;
        public static int ml_panico_manten = 2131755293;
        public static int ml_panico_sin_texto = 2131755294;
        public static int ml_sin_micro = 2131755295;
        public static int ml_sin_play = 2131755296;
        public static int ml_subtitulo = 2131755297;
        public static int ml_texto_pista = 2131755298;
        public static int ml_titulo = 2131755299;
        public static int ml_ubic_apagada = 2131755300;
        public static int ml_volver = 2131755301;
        public static int not_texto = 2131755368;
        public static int not_btn = 2131755366;
        public static int not_titulo = 2131755369;
        public static int ob_ahora_no = 2131755370;
        public static int ob_avisos_si_no = 2131755371;
        public static int ob_avisos_texto = 2131755372;
        public static int ob_avisos_titulo = 2131755373;
        public static int ob_bateria_si_no = 2131755374;
        public static int ob_bateria_texto = 2131755375;
        public static int ob_bateria_titulo = 2131755376;
        public static int ob_encima_si_no = 2131755377;
        public static int ob_encima_texto = 2131755378;
        public static int ob_encima_titulo = 2131755379;
        public static int ob_listo = 2131755380;
        public static int ob_micro_si_no = 2131755381;
        public static int ob_micro_texto = 2131755382;
        public static int ob_micro_titulo = 2131755383;
        public static int ob_pantalla_si_no = 2131755384;
        public static int ob_pantalla_texto = 2131755385;
        public static int ob_pantalla_titulo = 2131755386;
        public static int ob_permitir = 2131755387;
        public static int ob_siguiente = 2131755388;
        public static int pn_abrir = 2131755394;
        public static int pn_alguien = 2131755395;
        public static int pn_chat = 2131755515;
        public static int pn_mapa = 2131755516;
        public static int pn_quitar = 2131755517;
        public static int pn_texto = 2131755396;
        public static int pn_titulo = 2131755397;
        public static int project_id = 2131755398;
        public static int rd_alerta_canal_titulo = 2131755401;
        public static int rd_alerta_texto = 2131755402;
        public static int rd_alerta_titulo = 2131755403;
        public static int rd_habla_sin_canal = 2131755404;
        public static int rd_habla_texto = 2131755405;
        public static int rd_habla_titulo = 2131755406;
        public static int rd_notif_atento = 2131755407;
        public static int rd_notif_canal = 2131755408;
        public static int rd_notif_titulo = 2131755409;
        public static int reintentar = 2131755410;
        public static int resp_a = 2131755411;
        public static int resp_fallo = 2131755412;
        public static int resp_responder = 2131755413;
        public static int rf_accesibilidad = 2131755414;
        public static int rf_accesibilidad_desc = 2131755415;
        public static int rf_accesibilidad_nombre = 2131755416;
        public static int rf_aprender = 2131755417;
        public static int rf_aprender_con = 2131755418;
        public static int rf_aprendida = 2131755419;
        public static int rf_apretado = 2131755420;
        public static int rf_ayuda = 2131755421;
        public static int rf_bateria = 2131755422;
        public static int rf_copiado = 2131755423;
        public static int rf_copiar = 2131755424;
        public static int rf_empieza = 2131755425;
        public static int rf_enviado = 2131755426;
        public static int rf_enviar = 2131755427;
        public static int rf_icono = 2131755428;
        public static int rf_no_enviado = 2131755429;
        public static int rf_olvidar = 2131755430;
        public static int rf_suelto = 2131755431;
        public static int rf_titulo = 2131755432;
        public static int ub_evento_titulo = 2131755449;
        public static int ub_fondo_btn = 2131755450;
        public static int ub_fondo_texto = 2131755451;
        public static int ub_fondo_titulo = 2131755452;
        public static int ub_notif_apagado = 2131755453;
        public static int ub_notif_con = 2131755454;
        public static int ub_notif_sin_permiso = 2131755455;
        public static int ub_notif_sola = 2131755456;
        public static int ub_notif_titulo = 2131755457;
        public static int ub_pausar = 2131755458;
        public static int ub_pet_texto = 2131755459;
        public static int ub_pet_titulo = 2131755460;
        public static int ub_ruta_fecha = 2131755461;
        public static int ub_ruta_hoy = 2131755462;
        public static int ub_ruta_manana = 2131755463;
        public static int ub_ruta_sin_nombre = 2131755464;
        public static int ub_ruta_texto = 2131755465;
        public static int ub_ruta_titulo = 2131755466;
        public static int upd_actualizar = 2131755467;
        public static int upd_bajando = 2131755468;
        public static int upd_cuerpo = 2131755469;
        public static int upd_fallo = 2131755470;
        public static int upd_luego = 2131755471;
        public static int upd_permiso_texto = 2131755472;
        public static int upd_permiso_titulo = 2131755473;
        public static int upd_titulo = 2131755474;
        public static int vz_alguien = 2131755475;
        public static int vz_altavoz = 2131755476;
        public static int vz_aviso_enviado = 2131755477;
        public static int vz_colgar = 2131755478;
        public static int vz_conectando = 2131755479;
        public static int vz_contestar = 2131755480;
        public static int vz_cuenta_telecom = 2131755481;
        public static int vz_cuenta_telecom_desc = 2131755482;
        public static int vz_elegir = 2131755483;
        public static int vz_err_apagado = 2131755484;
        public static int vz_err_canales = 2131755485;
        public static int vz_err_espera = 2131755486;
        public static int vz_err_generico = 2131755487;
        public static int vz_err_libreta = 2131755488;
        public static int vz_err_micro = 2131755489;
        public static int vz_err_muchas = 2131755490;
        public static int vz_err_no_disponible = 2131755491;
        public static int vz_err_pendiente = 2131755492;
        public static int vz_err_permiso = 2131755493;
        public static int vz_err_plataforma = 2131755494;
        public static int vz_err_red = 2131755495;
        public static int vz_err_sesion = 2131755496;
        public static int vz_err_sin_avisos = 2131755497;
        public static int vz_err_sin_micro = 2131755498;
        public static int vz_err_sin_respuesta = 2131755499;
        public static int vz_escuchando = 2131755500;
        public static int vz_finalizar = 2131755501;
        public static int vz_hablando = 2131755502;
        public static int vz_hablando_otro = 2131755503;
        public static int vz_hablar = 2131755504;
        public static int vz_listo = 2131755505;
        public static int vz_llamando = 2131755506;
        public static int vz_notif_canal = 2131755507;
        public static int vz_notif_entrante = 2131755508;
        public static int vz_notif_hablando = 2131755509;
        public static int vz_notif_hablar = 2131755510;
        public static int vz_notif_perdida_cuerpo = 2131755511;
        public static int vz_notif_perdida_titulo = 2131755512;
        public static int vz_notif_soltar = 2131755513;
        public static int vz_rechazar = 2131755514;

        private string() {}
    }

    public static final class style {
        public static int Tema_Viper = 0x7f110198;
        public static int Tema_Viper_Arranque = 0x7f110199;
        public static int Tema_Viper_Llamada = 0x7f11019a;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
        public static int network_security_config = 0x7f130003;
        public static int shortcuts = 0x7f130004;

        private xml() {}
    }
}
