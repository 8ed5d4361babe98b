package ch.so.agi.gretl.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Messages {
    private Messages() {
    }

    public static String get(Locale locale, String key) {
        // Without fallback, so the JVM's default locale does not come before the German base.
        return ResourceBundle.getBundle("ch.so.agi.gretl.i18n.messages", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
    }

    public static String format(Locale locale, String key, Object... arguments) {
        return new MessageFormat(get(locale, key), locale).format(arguments);
    }
}
