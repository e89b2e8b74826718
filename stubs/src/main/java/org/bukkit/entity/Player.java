// Stand-in for the Bukkit/Paper API (stubs/): a connected player.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A player on the server. */
public interface Player extends HumanEntity {
    InetSocketAddress getAddress();

    /** Shows a title and subtitle (null shows nothing) for the given ticks. */
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Shows text above the hotbar (Paper). */
    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** A copy of the player's position. */
    Location getLocation();

    /** Adds the effect, replacing one of the same type. */
    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    /** False once the player has quit. */
    boolean isOnline();

    void setOp(boolean op);
}
