package it.renteria.mobile;

/** Costanti di canale e superfici consentite al wrapper. */
public final class RpConfig {
    private RpConfig() {}

    public static final String CHANNEL = "preview";
    public static final String SITE = "https://appsite.example";
    /** Manifest del canale per gli aggiornamenti. */
    public static final String MANIFEST_URL =
            "https://appsite.example/downloads/app-staging-c7ea5a53d2c3/manifest.json";
    public static final String UA_TAG = "RenteRia-Mobile/2.0 RenteRia-App/2.0.2";

    /** Limiti download on-demand. */
    public static final long ONDEMAND_CACHE_MAX   = 700L * 1024 * 1024;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the cache max above is 700 MiB = 734,003,200
     * bytes.
     */
    public static final long ONDEMAND_MAX_AGE_MS  = 7L * 24 * 60 * 60 * 1000; // 7 giorni
    /** Dimensione massima per un aggiornamento differenziale automatico. */
    public static final long AUTO_DELTA_MAX_BYTES = 8L * 1024 * 1024;

    /**
     * A null host is rejected; the host is matched case-insensitively.
     */
    public static boolean isRpHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase();
        // The leading dot makes only real subdomains match, so "xappsite.example" is rejected.
        return host.equals("appsite.example") || host.endsWith(".appsite.example")
                // IP diretto del sito.
                || host.equals("203.0.113.10");
    }

    /** Host di reti pubblicitarie/tracking: bloccati nell'app. */
    private static final String[] AD_HOSTS = {
            "googlesyndication.com", "doubleclick.net", "googleadservices.com",
            "adservice.google.", "googletagservices.com", "pagead2.googlesyndication.com",
            "adsystem.com", "amazon-adsystem.com", "adnxs.com", "taboola.com",
            "outbrain.com", "criteo.com", "criteo.net", "pubmatic.com",
            "rubiconproject.com", "openx.net", "adform.net", "smartadserver.com",
            "fundingchoicesmessages.google.com", "ads.google.com", "2mdn.net",
            "media.net", "propellerads.com", "popads.net", "ezoic.net"
    };

    public static boolean isAdHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase();
        // An entry matches the host or its parent domains: "x.criteo.com" matches through
        // "criteo.com"; an entry ending in "." matches any suffix, so "adservice.google.it" matches
        // through "adservice.google.".
        for (String bad : AD_HOSTS) {
            if (host.equals(bad) || host.endsWith("." + bad) || (bad.endsWith(".")
                    && (host.startsWith(bad) || host.contains("." + bad)))) return true;
        }
        return false;
    }
}
