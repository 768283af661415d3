/*
 * Keeps items in an insertion-ordered map in memory and serves list, read, create, replace, rename
 * and delete over HTTP through Dispatcher, which main starts. Every write goes through save, which
 * checks the name and stores a fresh Item under the chosen id. Every call that targets an existing
 * id calls find first, so an unknown id ends in NotFoundException before anything changes.
 */
package cloud.example;

import cloud.calnovan.EnvUtils;
import cloud.fenlavo.Body;
import cloud.fenlavo.Controller;
import cloud.fenlavo.Cors;
import cloud.fenlavo.Delete;
import cloud.fenlavo.EnableJwt;
import cloud.fenlavo.Get;
import cloud.fenlavo.JwtIgnore;
import cloud.fenlavo.Param;
import cloud.fenlavo.Patch;
import cloud.fenlavo.Path;
import cloud.fenlavo.Post;
import cloud.fenlavo.Put;
import cloud.jalrinor.BusinessException;
import cloud.jalrinor.NotFoundException;
import cloud.torranor.Dispatcher;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The example app: an in-memory item store, served on PORT (8080 when unset). All routes but the
 * list need a JWT signed with JWT_SECRET.
 */
@Controller("/items")
@Cors("http://localhost:3000")
@EnableJwt
public class ItemController {
    public record Item(int id, String name, int quantity) {
    }

    /**
     * Insertion-ordered, so list returns items in creation order, and replacing an id keeps its
     * place.
     */
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private int nextId = 1;

    public static void main(String[] args) throws IOException {
        // Integer.parseInt throws on a non-numeric PORT, so startup fails rather than falling back
        // to 8080.
        String port = EnvUtils.getEnv("PORT");
        Dispatcher.start(port == null ? 8080 : Integer.parseInt(port), new ItemController());
    }

    @JwtIgnore
    @Get("")
    public List<Item> list(@Param(value = "name", required = false) String name) {
        // A null name returns every item; otherwise it is a case-sensitive substring match, e.g.
        // "lamp" matches "big lamp".
        return items.values().stream().filter(item -> name == null || item.name().contains(name)).toList();
    }

    @Get("/{id}")
    public Item get(@Path("id") int id) {
        return find(id);
    }

    @Post("")
    public Item create(@Body Item item) {
        // nextId is only advanced after save succeeds, so a rejected create does not use up an id.
        Item created = save(nextId, item);
        nextId++;
        return created;
    }

    @Put("/{id}")
    public Item replace(@Path("id") int id, @Body Item item) {
        // Called for its exception alone, so a PUT to an unknown id is a 404 and never creates the
        // item.
        find(id);
        return save(id, item);
    }

    @Patch("/{id}")
    public Item rename(@Path("id") int id, @Param("name") String name) {
        // find runs before save, so an unknown id gives 404, and the quantity kept is the stored
        // one.
        return save(id, new Item(id, name, find(id).quantity()));
    }

    @Delete("/{id}")
    public Item delete(@Path("id") int id) {
        find(id);
        // find has already ruled out a missing id, so remove returns the removed item.
        return items.remove(id);
    }

    private Item find(int id) {
        Item item = items.get(id);
        if (item == null) {
            throw new NotFoundException("No item " + id);
        }
        return item;
    }

    private Item save(int id, Item item) {
        if (item == null || item.name() == null || item.name().isBlank()) {
            throw new BusinessException("name must not be empty");
        }
        // The id argument wins over any id in the body.
        Item saved = new Item(id, item.name(), item.quantity());
        items.put(id, saved);
        return saved;
    }
}
