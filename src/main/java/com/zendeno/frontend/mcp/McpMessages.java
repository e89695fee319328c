package com.zendeno.frontend.mcp;

import com.ejt.framework.messages.AbstractMessages;

/**
 * Resource bundle messages for the <tt>com.zendeno.frontend.mcp</tt> package.
 */
public class McpMessages extends AbstractMessages {

    /**
     * Public copy of the bundle name for code outside this class; keep it equal to the value
     * returned by getBundleName.
     */
    public static final String bundleName = "com.zendeno.frontend.mcp.messages.Mcp";

    /**
     * Created once during class initialization, and the private constructor prevents further
     * instances, so every static helper below reads from this one bundle.
     */
    private static final McpMessages instance = new McpMessages();

    /**
     * Constructor.
     */
    private McpMessages() {
        // Singleton constructor.
    }

    /**
     * Return the resource bundle name.
     *
     * @return The resource bundle name.
     */
    @Override
    protected String getBundleName() {
        // This literal must match bundleName, so code that reads the public constant names the
        // same bundle the lookups actually use.
        return "com.zendeno.frontend.mcp.messages.Mcp";
    }

    /**
     * Return the message bundle instance.
     *
     * @return The message bundle instance.
     */
    public static AbstractMessages getInstance() {
        return instance;
    }

    /**
     * Get a string from the package string resources.
     *
     * @param key  The key for the string.
     * @param args The arguments for the string.
     * @return The string.
     */
    public static String getString(String key, Object... args) {
        // The static helpers only delegate to the single instance, so callers never need
        // getInstance for plain lookups.
        return instance.getStringInternal(key, args);
    }

    /**
     * Get a string from the package string resources with bold arguments as HTML.
     *
     * @param key  The key for the string.
     * @param args The arguments for the string.
     * @return The string.
     */
    public static String getBoldHtml(String key, Object... args) {
        return instance.getBoldArgumentsHtmlStringInternal(key, args);
    }

    /**
     * Get a string from the package string resources with bold arguments in formatted form.
     *
     * @param key  The key for the string.
     * @param args The arguments for the string.
     * @return The string.
     */
    public static String getBoldFormat(String key, Object... args) {
        return instance.getBoldArgumentsFormatStringInternal(key, args);
    }

    /**
     * Get the HTML version of the message for the given key.
     *
     * @param key  The key for the message.
     * @param path The path of the document.
     */
    public static String getHtml(String key, String path) {
        // Returns the message as a string; buildHtml returns the content object for the same key
        // and path.
        return instance.htmlInternal(key, path);
    }

    /**
     * Get an object containing the HTML message.
     *
     * @param key  The key for the message.
     * @param path The path of the document.
     * @return The HTML message object.
     */
    public static AbstractMessages.HtmlContent buildHtml(String key, String path) {
        return instance.buildHtmlInternal(key, path);
    }

    /**
     * Get the text version of the message for the given key.
     *
     * @param key  The key for the message.
     * @param path The path of the document.
     */
    public static String getText(String key, String path) {
        return instance.textInternal(key, path);
    }

    /**
     * Get an object containing the text message.
     *
     * @param key  The key for the message.
     * @param path The path of the document.
     * @return The text message object.
     */
    public static AbstractMessages.TextContent buildText(String key, String path) {
        return instance.buildTextInternal(key, path);
    }
}
