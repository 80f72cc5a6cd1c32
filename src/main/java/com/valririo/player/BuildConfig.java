package com.valririo.player;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.valririo.player";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2";

    /** Nome da marca. */
    public static final String APP_NAME = "New Era IBO";

    /** URL da config centralizada. */
    public static final String CONFIG_URL = "https://config.example/painel/config.php";

    /** WhatsApp de contato (vazio por padrão). */
    public static final String WHATSAPP = "";

    /** URL da página de teste grátis (vazia por padrão). */
    public static final String TRIAL_URL = "";

    /** Lista de DNS de reserva, separados por vírgula. */
    public static final String FALLBACK_DNS = "http://dns1.example,http://dns2.example,http://dns3.example,http://dns4.example,http://dns5.example";
}
