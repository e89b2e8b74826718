// Stand-in for the Bukkit API (stubs/): kinds of potion effect.
package org.bukkit.potion;

/** A kind of effect, named like its constant. */
public final class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
