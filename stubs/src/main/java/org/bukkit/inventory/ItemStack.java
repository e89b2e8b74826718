// Stand-in for the Bukkit API (stubs/): a stack of items of one type.
package org.bukkit.inventory;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A type, an amount and optional meta (name, lore). */
public class ItemStack {
    private final Material type;
    private final int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    /** A copy of the meta. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta() : ((Meta) itemMeta).copy();
        return true;
    }

    private static final class Meta implements ItemMeta {
        private String name;
        private List<String> lore;

        @Override
        public boolean hasDisplayName() { return name != null && !name.isEmpty(); }

        @Override
        public String getDisplayName() { return name; }

        @Override
        public void setDisplayName(String name) { this.name = name; }

        @Override
        public boolean hasLore() { return lore != null && !lore.isEmpty(); }

        @Override
        public List<String> getLore() { return lore == null ? null : List.copyOf(lore); }

        @Override
        public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

        Meta copy() {
            Meta m = new Meta();
            m.name = name;
            m.lore = lore;
            return m;
        }
    }
}
