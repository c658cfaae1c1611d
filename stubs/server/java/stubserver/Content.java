// Stand-in for the content of the app's own server (feed sections and sketches, lessons with their
// steps and courses, lesson packs, news): read from stubs/server/content.json and turned into the
// replies the app reads. The data file holds image paths relative to the server; each reply makes
// them absolute https URLs on this server. The images are the files of stubs/server/images/.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Content {
    private final JsonObject data;
    private final File imagesDir;
    /** created_at / updated_at of every content item: when the data file was last changed. */
    private final String date;

    Content(File dir) throws IOException {
        File file = new File(dir, "content.json");
        data = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        imagesDir = new File(dir, "images");
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
    }

    /** Bytes of a content image, or null when there is none of that name. */
    byte[] image(String name) throws IOException {
        File file = new File(imagesDir, name);
        if (!name.matches("[A-Za-z0-9._-]+") || !file.isFile()) return null;
        return Files.readAllBytes(file.toPath());
    }

    /**
     * One entry per sketch of every section under the parent (every section when parentId is
     * null), each carrying its section.
     */
    JsonObject sections(String baseUrl, Integer parentId) {
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("sections")) {
            JsonObject s = element.getAsJsonObject();
            if (parentId != null && s.get("parent_id").getAsInt() != parentId) continue;
            JsonArray sketches = s.getAsJsonArray("sketches");

            JsonObject section = new JsonObject();
            for (String key : new String[]{"id", "position", "title", "description", "parent_id", "locked"}) {
                section.add(key, s.get(key));
            }
            section.addProperty("images_count", sketches.size());
            section.addProperty("enable", true);
            section.addProperty("is_node", false);
            dates(section);

            for (int i = 0; i < sketches.size(); i++) {
                JsonObject sketch = sketches.get(i).getAsJsonObject();
                JsonObject file = new JsonObject();
                file.add("id", sketch.get("id"));
                file.add("section_id", s.get("id"));
                file.addProperty("position", i + 1);
                file.addProperty("uri", baseUrl + sketch.get("image").getAsString());
                file.addProperty("enable", true);
                dates(file);
                file.add("section", section);
                result.add(file);
            }
        }
        return list(result);
    }

    /**
     * Every lesson with its steps and the courses that list it. Ids of steps come from the lesson
     * id and the step's place; images and descriptions get even and odd ids from the step id, so
     * no two of them share one.
     */
    JsonObject lessons(String baseUrl) {
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("lessons")) {
            JsonObject l = element.getAsJsonObject();
            int lessonId = l.get("id").getAsInt();

            JsonObject lesson = new JsonObject();
            for (String key : new String[]{"id", "product_id", "position", "title", "subtitle", "locked"}) {
                lesson.add(key, l.get(key));
            }
            lesson.addProperty("image_url", baseUrl + l.get("image").getAsString());
            lesson.addProperty("enable", true);
            dates(lesson);

            JsonArray steps = new JsonArray();
            JsonArray stepsData = l.getAsJsonArray("steps");
            for (int i = 0; i < stepsData.size(); i++) {
                JsonObject s = stepsData.get(i).getAsJsonObject();
                int stepId = lessonId * 100 + i + 1;

                JsonObject image = new JsonObject();
                image.addProperty("id", stepId * 2);
                image.addProperty("position", i);
                image.addProperty("type", "image");
                image.addProperty("image_url", baseUrl + s.get("image").getAsString());

                JsonObject description = new JsonObject();
                description.addProperty("id", stepId * 2 + 1);
                description.addProperty("position", i);
                description.addProperty("type", "text");
                description.add("text", s.get("text"));

                JsonObject step = new JsonObject();
                step.addProperty("id", stepId);
                step.addProperty("position", i);
                step.add("instrument_ids", s.get("instruments"));
                step.add("image", image);
                step.add("description", description);
                steps.add(step);
            }
            lesson.add("steps", steps);

            JsonArray courses = new JsonArray();
            for (JsonElement c : data.getAsJsonArray("courses")) {
                JsonArray lessonIds = c.getAsJsonObject().getAsJsonArray("lesson_ids");
                if (lessonIds.contains(l.get("id"))) courses.add(course(baseUrl, c.getAsJsonObject()));
            }
            lesson.add("courses", courses);
            result.add(lesson);
        }
        return list(result);
    }

    private JsonObject course(String baseUrl, JsonObject c) {
        JsonObject course = new JsonObject();
        for (String key : new String[]{"id", "name", "description", "locked", "position", "lesson_ids"}) {
            course.add(key, c.get(key));
        }
        course.addProperty("image_url", baseUrl + c.get("image").getAsString());
        course.addProperty("enable", true);
        JsonArray lessons = new JsonArray();
        for (JsonElement id : c.getAsJsonArray("lesson_ids")) {
            JsonObject lesson = new JsonObject();
            lesson.add("id", id);
            lessons.add(lesson);
        }
        course.add("lessons", lessons);
        dates(course);
        return course;
    }

    JsonObject lessonPacks() {
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("lessonpacks")) {
            JsonObject pack = element.getAsJsonObject().deepCopy();
            pack.addProperty("enable", true);
            dates(pack);
            result.add(pack);
        }
        return list(result);
    }

    /** The last news in the language asked for, else the last one of all; null when there is none. */
    JsonObject lastNews(String baseUrl, String lang) {
        JsonObject found = null;
        for (JsonElement element : data.getAsJsonArray("news")) {
            JsonObject n = element.getAsJsonObject();
            if (found == null || n.get("lang").getAsString().equals(lang)
                    || !found.get("lang").getAsString().equals(lang)) {
                found = n;
            }
        }
        if (found == null) return null;

        JsonObject message = new JsonObject();
        message.add("title", found.get("title"));
        message.add("text", found.get("text"));
        message.addProperty("image", baseUrl + found.get("image").getAsString());

        JsonObject news = new JsonObject();
        news.add("id", found.get("id"));
        news.add("lang", found.get("lang"));
        news.add("name", found.get("name"));
        news.add("message", message);
        dates(news);
        JsonObject reply = new JsonObject();
        reply.add("data", news);
        return reply;
    }

    private void dates(JsonObject item) {
        item.addProperty("created_at", date);
        item.addProperty("updated_at", date);
    }

    private static JsonObject list(JsonArray items) {
        JsonObject meta = new JsonObject();
        meta.addProperty("total", items.size());
        JsonObject reply = new JsonObject();
        reply.add("meta_data", meta);
        reply.add("data", items);
        return reply;
    }
}
