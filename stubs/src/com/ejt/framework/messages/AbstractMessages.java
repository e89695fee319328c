// Stand-in for the host framework's message bundles (the host can't be had): messages of a
// resource bundle, formatted with java.text.MessageFormat.
package com.ejt.framework.messages;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public abstract class AbstractMessages {
    protected abstract String getBundleName();

    private ResourceBundle bundle() {
        return ResourceBundle.getBundle(getBundleName());
    }

    protected String getStringInternal(String key, Object... args) {
        return MessageFormat.format(bundle().getString(key), args);
    }

    protected String getBoldArgumentsHtmlStringInternal(String key, Object... args) {
        return "<html>" + getStringInternal(key, wrap(args, "<b>", "</b>")) + "</html>";
    }

    protected String getBoldArgumentsFormatStringInternal(String key, Object... args) {
        return getStringInternal(key, wrap(args, "**", "**"));
    }

    protected String htmlInternal(String key, String path) {
        return buildHtmlInternal(key, path).text;
    }

    protected HtmlContent buildHtmlInternal(String key, String path) {
        return new HtmlContent("<html>" + getStringInternal(key, path) + "</html>");
    }

    protected String textInternal(String key, String path) {
        return buildTextInternal(key, path).text;
    }

    protected TextContent buildTextInternal(String key, String path) {
        return new TextContent(getStringInternal(key, path));
    }

    private static Object[] wrap(Object[] args, String before, String after) {
        Object[] wrapped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            wrapped[i] = before + args[i] + after;
        }
        return wrapped;
    }

    public static class HtmlContent {
        public final String text;

        public HtmlContent(String text) {
            this.text = text;
        }
    }

    public static class TextContent {
        public final String text;

        public TextContent(String text) {
            this.text = text;
        }
    }
}
