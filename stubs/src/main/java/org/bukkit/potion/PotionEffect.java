// Stand-in for the Bukkit API (stubs/): an effect with a duration and strength.
package org.bukkit.potion;

/** An effect of one type, lasting {@code duration} ticks at level {@code amplifier + 1}. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isAmbient() { return ambient; }

    public boolean hasParticles() { return particles; }

    public boolean hasIcon() { return icon; }
}
