package mx.jalsanix.viper;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "mx.jalsanix.viper";
    public static final String BUILD_TYPE = "pruebas";
    public static final String FLAVOR = "estandar";
    public static final int VERSION_CODE = 55;
    public static final String VERSION_NAME = "1.5.19-pruebas";
    public static final String SITIO_URL = "https://sitio.example";
    public static final String CHAT_URL = "https://chat.example";
    public static final String VOZ_URL = "https://chat.example";
    public static final String RUTA_CHAT = "/viper";
    public static final String RUTA_VERSION = "";
    public static final String VOZ_PATH = "/voz/socket.io";
    public static final boolean LOGS = true;
    public static final boolean RADIO_FISICO = false;
}
