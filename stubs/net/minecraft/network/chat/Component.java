// Stand-in for Minecraft 1.21.1's chat Component, which no registry here serves. A translatable's
// string is its key followed by its arguments, as a server without the language files shows it.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface Component {
    String getString();

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(Stream.concat(Stream.of(key), Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg)))
                .collect(Collectors.joining(" ")));
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
