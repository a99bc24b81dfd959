// Stand-in for Minecraft's Component: literal text, or a key translated through Language with %s arguments.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class Component {

    /**
     * Only bare %s is filled; Minecraft's translatable text also takes numbered %1$s forms and %%
     * escapes.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%s");

    private final String text;
    private final Object[] args;

    private Component(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public String getString() {
        if (args == null) {
            return text;
        }
        int[] next = {0};
        return PLACEHOLDER.matcher(Language.getInstance().getOrDefault(text)).replaceAll(match -> {
            int index = next[0]++;
            if (index >= args.length) {
                return Matcher.quoteReplacement(match.group());
            }
            Object arg = args[index];
            return Matcher.quoteReplacement(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        });
    }
}
