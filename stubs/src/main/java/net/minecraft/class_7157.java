// Stand-in for Minecraft's command registry access, which the mod only receives.
package net.minecraft;

public final class class_7157 {
}
