package ch.so.agi.gretl.i18n;

import java.util.Locale;

public final class LocaleSelection {
    private LocaleSelection() {
    }

    /** The first supported language (de, en) of the arguments in order; German otherwise. */
    public static Locale resolve(String explicit, String environment, String config, Locale fallback) {
        for (String language : new String[] {explicit, environment, config, fallback.getLanguage()}) {
            if ("de".equalsIgnoreCase(language) || "en".equalsIgnoreCase(language)) return Locale.of(language.toLowerCase(Locale.ROOT));
        }
        return Locale.GERMAN;
    }
}
