// Stand-in for the Bukkit API (stubs/): an effect with a duration and strength.
package org.bukkit.potion;

/** An effect of one type, lasting {@code duration} ticks at level {@code amplifier + 1}. */
public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
