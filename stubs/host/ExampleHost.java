// Example host, not Fabric Loader or Minecraft: it loads ConfigSync as the loader does (fabric.mod.json's entrypoints,
// the client mixins that configsync.mixins.json lists, woven at TAIL into the title screen) and drives the stand-in
// client's screens from standard input, one command a line: "click LABEL", "type TEXT" or "show".
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import config.sync.client.mixin.TitleScreenOverlayMixin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ExampleHost {
    private final class_310 client;

    public ExampleHost(Path gameDir) throws Exception {
        client = new class_310(gameDir.toFile());
        JsonObject mod = readJson("fabric.mod.json");
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entrypoint must be a plain class-name string here; Fabric Loader also accepts an
        // object with a value and an adapter, which getAsString rejects.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) newInstance(name.getAsString())).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) newInstance(name.getAsString())).onInitializeClient();
        }

        List<String> mixins = new ArrayList<>();
        for (JsonElement file : mod.getAsJsonArray("mixins")) {
            JsonObject config = readJson(file.getAsString());
            // Only each config's client list is read; Mixin also applies the classes in a config's
            // mixins list, which are ignored here.
            for (JsonElement name : config.getAsJsonArray("client")) {
                mixins.add(config.get("package").getAsString() + "." + name.getAsString());
            }
        }
        client.method_1507(mixins.contains(TitleScreenOverlayMixin.class.getName()) ? new TitleScreen() : new class_442());
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(Path.of(args[0]));
        System.out.println(host.run("show"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println(host.run(line.strip()));
        }
    }

    // Runs one command, waits for the mod's own threads, and describes the screen then shown.
    public String run(String command) throws InterruptedException {
        class_437 screen = client.currentScreen;
        for (Object child : screen.children) {
            if (command.startsWith("click ") && child instanceof class_4185 button && button.label().equals(command.substring(6))) {
                button.press();
                break;
            }
            if (command.startsWith("type ") && child instanceof class_342 field) {
                field.type(command.substring(5));
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("ConfigSync")) {
                thread.join();
            }
        }

        screen = client.currentScreen;
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0);
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
        context.drawnTexts.forEach(text -> out.append("text: ").append(text).append('\n'));
        for (Object child : screen.children) {
            if (child instanceof class_4185 button) {
                out.append("button: ").append(button.label()).append('\n');
            } else if (child instanceof class_342 field) {
                out.append("field: ").append(field.method_1882()).append('\n');
            }
        }
        return out.append("clipboard: ").append(client.field_1774.clipboard()).toString();
    }

    private static JsonObject readJson(String resource) throws Exception {
        try (var reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static Object newInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    // The title screen with TitleScreenOverlayMixin woven in: its init ends by calling the mixin's handlers
    // injected at the TAIL of method_25426, as Mixin does.
    private static final class TitleScreen extends TitleScreenOverlayMixin {
        @Override
        protected void method_25426() {
            super.method_25426();
            try {
                for (Method handler : TitleScreenOverlayMixin.class.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    // Only handlers injected at the TAIL of method_25426 run, each with a callback
                    // that cannot be cancelled; Mixin would also apply handlers at other points
                    // such as HEAD, which are skipped here.
                    if (inject != null && List.of(inject.method()).contains("method_25426") && inject.at()[0].value().equals("TAIL")) {
                        handler.setAccessible(true);
                        handler.invoke(this, new CallbackInfo("method_25426", false));
                    }
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
