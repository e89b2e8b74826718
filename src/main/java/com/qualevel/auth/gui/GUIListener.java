/*
 * Builds the three admin chest menus and, through one click handler, moves the viewer between
 * them. Menus are told apart only by their colourised titles. The player list puts its 1-based
 * page number at the end of its title, and the handler parses it back to choose the neighbouring
 * page. Rows come from DatabaseManager in pages of PAGE_SIZE, and the logged-in status of each row
 * comes from the keys of AuthManager.getOnlinePlayersData().
 */
package com.qualevel.auth.gui;

import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.managers.AuthManager;
import com.qualevel.auth.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The admin inventory menus: main menu, paged player list and statistics. A menu is known by its
 * title, so one registered instance handles clicks in menus opened by any instance.
 */
public class GUIListener implements Listener {

    /**
     * Colourised once when the class loads, so the titles compare equal to the ones the menus are
     * created with.
     */
    private static final String MAIN_TITLE = Utils.colorize("&3&lAtlas Auth Admin");
    /**
     * Only a prefix: the page number is appended, which is why the click handler uses startsWith.
     */
    private static final String LIST_TITLE = Utils.colorize("&3&lPlayers - Page ");
    private static final String STATS_TITLE = Utils.colorize("&3&lStatistics");
    /**
     * 45 fills slots 0 to 44, the first five rows of the 54-slot chest, and leaves the bottom row
     * (45 to 53) for navigation.
     */
    private static final int PAGE_SIZE = 45;

    private final AuthManager authManager;
    private final DatabaseManager databaseManager;

    public GUIListener(AuthManager authManager, DatabaseManager databaseManager) {
        this.authManager = authManager;
        this.databaseManager = databaseManager;
    }

    public void openMainMenu(Player player) {
        // The slots used here (11, 15 and 22) must stay in step with the slot checks in
        // onInventoryClick.
        Inventory inventory = Bukkit.createInventory(null, 27, MAIN_TITLE);
        inventory.setItem(11, item(Material.PLAYER_HEAD, "&aPlayer List",
                "&7Registered players: &e" + databaseManager.getTotalPlayers()));
        inventory.setItem(15, item(Material.BOOK, "&bStatistics", "&7Players and sessions"));
        inventory.setItem(22, item(Material.BARRIER, "&cClose"));
        player.openInventory(inventory);
    }

    /**
     * Page 0 is the first page; a negative page shows the first.
     */
    public void openPlayerList(Player player, int page) {
        // A negative page is clamped to 0.
        int current = Math.max(0, page);
        int total = databaseManager.getTotalPlayers();
        // The title shows the page 1-based, so current 0 gives "Page 1".
        Inventory inventory = Bukkit.createInventory(null, 54, LIST_TITLE + (current + 1));
        // current 1 gives offset 45, so the second page starts at row 46.
        List<Map<String, Object>> rows = databaseManager.getAllPlayers(PAGE_SIZE, current * PAGE_SIZE);
        Map<UUID, String> loggedInPlayers = authManager.getOnlinePlayersData();
        for (int i = 0; i < rows.size(); i++) {
            String uuid = String.valueOf(rows.get(i).get("uuid"));
            // Each stored uuid must parse with UUID.fromString for the membership check.
            boolean loggedIn = loggedInPlayers.containsKey(UUID.fromString(uuid));
            inventory.setItem(i, item(Material.PLAYER_HEAD, "&e" + rows.get(i).get("username"),
                    "&7UUID: &f" + uuid, "&7Logged in: " + (loggedIn ? "&aYes" : "&cNo")));
        }
        // The previous arrow appears only after the first page.
        if (current > 0) {
            inventory.setItem(45, item(Material.ARROW, "&ePrevious Page"));
        }
        inventory.setItem(49, item(Material.BARRIER, "&cBack"));
        // Next is shown while rows remain past this page. With 90 players, page index 0 shows it
        // (45 < 90) and index 1 does not (90 < 90 is false). With 91 players, index 1 shows it.
        if ((current + 1) * PAGE_SIZE < total) {
            inventory.setItem(53, item(Material.ARROW, "&eNext Page"));
        }
        player.openInventory(inventory);
    }

    public void openStatistics(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 27, STATS_TITLE);
        inventory.setItem(11, item(Material.PAPER, "&aRegistered Players: &e" + databaseManager.getTotalPlayers()));
        // Logged-in players are counted apart from all online players, so the two numbers can
        // differ.
        inventory.setItem(15, item(Material.EMERALD, "&aLogged In: &e" + authManager.getOnlinePlayersData().size(),
                "&7Online: &e" + Bukkit.getOnlinePlayers().size()));
        inventory.setItem(22, item(Material.ARROW, "&eBack"));
        player.openInventory(inventory);
    }

    /**
     * Clicks in the admin menus are cancelled, so no item can be taken, and lead between menus.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Matching is by title only, so any inventory view with one of these titles is handled
        // here.
        String title = event.getView().getTitle();
        boolean list = title.startsWith(LIST_TITLE);
        if (!title.equals(MAIN_TITLE) && !title.equals(STATS_TITLE) && !list) {
            return;
        }
        // The click is cancelled before the player check, so no item leaves a menu even for a
        // non-player clicker.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        // Raw slots for the player's own inventory start after the menu's size (27 or 54), so
        // clicks there match no button.
        int slot = event.getRawSlot();

        if (title.equals(MAIN_TITLE)) {
            if (slot == 11) {
                openPlayerList(player, 0);
            } else if (slot == 15) {
                openStatistics(player);
            } else if (slot == 22) {
                player.closeInventory();
            }
        } else if (list) {
            // The page index is parsed from the title; for example "Page 2" gives index 1.
            int page = Integer.parseInt(title.substring(LIST_TITLE.length())) - 1;
            ItemStack clicked = event.getCurrentItem();
            // Requiring an item means an empty slot 45 on the first page, or an empty slot 53 on
            // the last, does nothing.
            if (slot == 45 && clicked != null) {
                openPlayerList(player, page - 1);
            } else if (slot == 53 && clicked != null) {
                openPlayerList(player, page + 1);
            } else if (slot == 49) {
                openMainMenu(player);
            }
        } else if (slot == 22) {
            openMainMenu(player);
        }
    }

    /**
     * The name and each lore line are colourised; lore is set only when lines are given.
     */
    private ItemStack item(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Utils.colorize(name));
        if (lore.length > 0) {
            meta.setLore(Arrays.stream(lore).map(Utils::colorize).toList());
        }
        item.setItemMeta(meta);
        return item;
    }
}
