package com.lanreren.util.plugin;

/**
 * Marker that every plugin class implements. PluginLoader keeps only concrete classes of it, and
 * its public constructor loads this type.
 */
public interface
PluginInterface
{
}
