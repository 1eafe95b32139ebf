package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for no server: the JSON reading and writing the stand-ins share, through Gson.
 * Objects read as maps, arrays as lists, numbers as Long or Double.
 */
final class Json {

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping()
            .create();

    private Json() {
    }

    static Object read(Path file) throws IOException {
        return GSON.fromJson(Files.readString(file), Object.class);
    }

    static String write(Object value) {
        return GSON.toJson(value);
    }
}
