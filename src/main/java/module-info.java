/**
 * Declares what this module needs and which packages other modules may use; each transitive
 * requirement is also read by every module that reads this one.
 */
module com.lanreren.util {
	requires transitive java.desktop;
	requires org.slf4j;
	requires java.prefs;
	requires transitive com.formdev.flatlaf;
	requires transitive org.apache.commons.io;
	requires transitive org.apache.commons.lang3;
	// Transitive because exported signatures, such as those of BigMap, carry its Nullable
	// annotation.
	requires transitive org.jspecify;
	requires com.fasterxml.jackson.core;
	requires com.fasterxml.jackson.databind;
	requires transitive java.net.http;
	requires com.github.oshi.ffm;
	exports com.lanreren.util.gui;
	exports com.lanreren.util.devops;
	exports com.lanreren.util.lang;
	exports com.lanreren.util.helpers;
	exports com.lanreren.util.collection;
	exports com.lanreren.util.plugin;
	exports com.lanreren.util.project;
	exports com.lanreren.util.system;
	
}
