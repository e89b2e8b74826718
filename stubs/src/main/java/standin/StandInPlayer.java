// Stand-in server (stubs/): a player whose screen is printed as lines on the server output.
package standin;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A connected player; everything it is shown becomes a line "[Name] kind: text". */
public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final View crafting;
    private volatile Location location = new Location(0.5, 64, 0.5);
    private volatile boolean online = true;
    private volatile View view;

    StandInPlayer(StandInServer server, String name, UUID id, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.address = address;
        this.crafting = new View(new StandInServer.Inv(null, 5, "Crafting"));
    }

    /** Shows the line to this player (dropped once offline). */
    void show(String line) {
        if (online) {
            server.deliver(name, line);
        }
    }

    void setLocation(Location to) {
        location = to.clone();
    }

    void goOffline() {
        online = false;
        view = null;
    }

    /** True while a window other than the player's own inventory is open. */
    boolean hasWindowOpen() {
        return view != null;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            for (String line : message.split("\n")) {
                show("chat: " + line);
            }
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public InetSocketAddress getAddress() { return address; }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(isOp(), permission);
    }

    @Override
    public boolean isOp() { return server.isOp(name); }

    @Override
    public void setOp(boolean op) {
        server.setOp(name, op);
    }

    @Override
    public boolean isOnline() { return online; }

    /**
     * The fade-in, stay and fade-out times are ignored in this stub, whereas Bukkit uses them to
     * time the title on the client.
     */
    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void sendActionBar(String message) {
        show("actionbar: " + message);
    }

    /**
     * The location, volume and pitch are ignored and only the sound's name is printed, whereas
     * Bukkit plays the sound at that spot with that volume and pitch.
     */
    @Override
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        show("sound: " + sound);
    }

    @Override
    public Location getLocation() { return location.clone(); }

    /**
     * This stub always returns true and replaces any effect of the same type, whereas Bukkit
     * returns false when the effect could not be added.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        show("effect+: " + effect.getType().getName());
        return true;
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) {
            show("effect-: " + type.getName());
        }
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (!online) {
            return null;
        }
        View v = new View(inventory);
        view = v;
        show("inventory: " + v.getTitle() + " (" + inventory.getSize() + " slots)");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                show("  slot " + i + ": " + StandInServer.describe(item));
            }
        }
        return v;
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            view = null;
            show("inventory closed");
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        View v = view;
        return v != null ? v : crafting;
    }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + ", uuid=" + id + "}"; }

    /** A window showing one inventory to this player. */
    private final class View implements InventoryView {
        private final Inventory top;

        View(Inventory top) {
            this.top = top;
        }

        @Override
        public String getTitle() {
            return top instanceof StandInServer.Inv inv ? inv.title : "Chest";
        }

        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public HumanEntity getPlayer() {
            return StandInPlayer.this;
        }
    }
}
