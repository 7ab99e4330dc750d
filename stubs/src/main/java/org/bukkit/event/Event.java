// Stand-in for the Paper server API: written from what the plugin in src/ calls; not the real API.
package org.bukkit.event;

public abstract class Event {
}
