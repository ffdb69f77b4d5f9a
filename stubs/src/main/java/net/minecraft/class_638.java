// Stand-in for Minecraft's client world; the stand-in game only needs it to exist while joined.
package net.minecraft;

public class class_638 {
}
