/*
 * Checks the typed property store. PropertyDefinition takes its type from its default value,
 * PropertyDefinitions is a shared registry keyed by ID, and PropertyContainerMemory keeps values
 * as text that is converted and checked on each read and write. The tests register definitions
 * named test.<type> in the shared registry and reuse them across tests. They cover round trips for
 * every type, the fallback to defaults for unreadable text, the modified flag with clone and copy,
 * and Project's default getters.
 */
package com.lanreren.util.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class PropertyContainerTest {

	enum Mode {
		FAST, SAFE
	}

	/**
	 * One default per supported type; the key is also the test ID suffix and, upper-cased, the
	 * TYPE constant name checked below.
	 */
	static final Map<String, Object> DEFAULTS = Map.of("string", "text", "boolean", Boolean.FALSE, "integer", 3, "percent",
			new Percentage(0.5f), "regex", RegExString.ofRaw("a+"), "password", PassString.of("p"), "uri", URI.create("https://example.invalid"),
			"enum", Mode.FAST);

	/**
	 * Each value differs from its default, so a put counts as a change and a read cannot pass by
	 * falling back.
	 */
	static final Map<String, Object> VALUES = Map.of("string", "other", "boolean", Boolean.TRUE, "integer", -7, "percent",
			new Percentage(0.25f), "regex", RegExString.ofRaw("b.*"), "password", PassString.of("secret"), "uri",
			URI.create("https://example.invalid/a%20b"), "enum", Mode.SAFE);

	/**
	 * Looks the definition up after registering it, because the registry keeps the first
	 * definition for an ID, so later calls for a type return the earlier instance.
	 */
	static PropertyDefinition definition(String pType) {
		PropertyDefinition definition = PropertyDefinition.of("test." + pType, pType + " name", "", DEFAULTS.get(pType), "tests");
		PropertyDefinitions.instance().putDefinition(definition);
		return PropertyDefinitions.instance().getDefinition("test." + pType);
	}

	/**
	 * The values to compare: RegExString's toString throws and PassString has no equals.
	 */
	static Object comparable(Object pValue) {
		return pValue instanceof RegExString regex ? regex.expression() : pValue instanceof PassString password ? password.toString() : pValue;
	}

	@Test
	void everyTypeRoundTrips() {
		PropertyContainerMemory container = new PropertyContainerMemory();
		for (String type : DEFAULTS.keySet()) {
			PropertyDefinition definition = definition(type);
			// Before any put, getObject answers with the definition's default.
			assertEquals(comparable(DEFAULTS.get(type)), comparable(container.getObject(definition)), type);
			assertTrue(container.put(definition, VALUES.get(type)), type);
			assertEquals(comparable(VALUES.get(type)), comparable(container.getObject(definition)), type);
			assertEquals(comparable(VALUES.get(type)), comparable(container.get(definition.getID(), DEFAULTS.get(type))), type);
			// The type comes from the default value's class, and its constant name is the key
			// upper-cased.
			assertEquals(PropertyDefinition.TYPE.valueOf(type.equals("percent") ? "PERCENT" : type.toUpperCase()), definition.getType());
		}
		// Stored text forms: 0.25 is kept as 25.0 in percent, true as 1, and a regex with its
		// marker prefix.
		assertEquals("25.0", container.getString("test.percent", null));
		assertEquals("1", container.getString("test.boolean", null));
		assertEquals("!#!REGEX!#!b.*", container.getString("test.regex", null));
		assertEquals(Mode.SAFE, container.getEnum("test.enum", Mode.FAST));
		assertEquals(-7, container.getInt(definition("integer")));
		assertTrue(container.getBoolean(definition("boolean")));
		assertEquals("b.*", container.getRegEx(definition("regex")).expression());

		// Lists are stored as text too and parsed on read with the given element class; a
		// truncated text makes getList throw instead of returning the fallback.
		container.put("list", List.of("a", "b"));
		assertEquals(List.of("a", "b"), container.getList("list", String.class, List.of()));
		container.putList("numbers", List.of(1, 2));
		assertEquals(List.of(1, 2), container.getList("numbers", Integer.class, null));
		assertEquals(List.of("none"), container.getList("missing", String.class, List.of("none")));
		container.putString("broken", "[1,");
		assertThrows(RuntimeException.class, () -> container.getList("broken", Integer.class, null));
	}

	@Test
	void storedTextIsCheckedOnReadAndWrite() {
		PropertyContainerMemory container = new PropertyContainerMemory();
		PropertyDefinition percent = definition("percent");
		// Values outside the accepted range are refused on write, both through a definition and by
		// plain ID: 0.005 is too small and 1.5 too large.
		assertThrows(IllegalArgumentException.class, () -> container.putPercent(percent, new Percentage(0.005f)));
		assertThrows(IllegalArgumentException.class, () -> container.putPercent("p", new Percentage(1.5f)));
		// Stored text is read as a percent number, so 0.5 becomes 0.005 and 150 becomes 1.5, both
		// out of range; they, NaN and non-numbers all fall back to the same default instance,
		// while 100 reads as 1.
		for (String stored : new String[] { "0.5", "150", "NaN", "x" }) {
			container.putString(percent.getID(), stored);
			assertSame(percent.getDefaultValuePercent(), container.getPercent(percent), stored);
		}
		container.putString(percent.getID(), "100");
		assertEquals(new Percentage(1f), container.getPercent(percent));

		container.putString("test.boolean", "true");
		assertFalse(container.getBoolean(definition("boolean")), "only 1 and 0 are read");
		// An unknown enum name falls back to the default on read, but writing it throws; a String
		// naming a known constant is accepted.
		container.putString("test.enum", "GONE");
		assertEquals(Mode.FAST, container.getObject(definition("enum")));
		assertTrue(container.put(definition("enum"), "SAFE"));
		assertThrows(IllegalArgumentException.class, () -> container.put(definition("enum"), "GONE"));
		// Writing a value of another type through a definition is refused: a String to an integer
		// property, or a boolean through putBoolean.
		assertThrows(IllegalStateException.class, () -> container.put(definition("integer"), "3"));
		assertThrows(IllegalStateException.class, () -> container.putBoolean(definition("integer"), true));
		// getString without a default throws for an ID that was never stored.
		assertThrows(IllegalArgumentException.class, () -> container.getString("absent"));
		// Definition IDs may not contain spaces, and a null default is refused.
		assertThrows(InvalidParameterException.class, () -> PropertyDefinition.of("with space", "n", "d", "x"));
		assertThrows(InvalidParameterException.class, () -> PropertyDefinition.of("id", "n", "d", null));
		assertThrows(IllegalArgumentException.class, () -> PropertyDefinitions.instance().getDefinition("test.none"));
	}

	@Test
	void definitionsAreKeptOncePerId() {
		PropertyDefinition first = definition("string");
		// A second registration with the same ID is ignored, so the first definition stays in
		// place.
		PropertyDefinitions.instance().putDefinition(PropertyDefinition.of("test.string", "other name", "", "x", "elsewhere"));
		assertSame(first, PropertyDefinitions.instance().getDefinition("test.string"));
		assertTrue(PropertyDefinitions.instance().getDefinitionByCategory("tests").contains(first));
		PropertyDefinition loose = PropertyDefinition.of("test.loose", "name", "", "x", "a");
		// Definitions are equal by ID alone, so different names, defaults and categories collapse
		// into one set entry, and changing the category later does not lose it in the hash set.
		Set<PropertyDefinition> set = new HashSet<>(List.of(loose, PropertyDefinition.of("test.loose", "other", "d", "y", "b")));
		assertEquals(1, set.size());
		loose.setCategory("c");
		assertTrue(set.contains(loose));
		// An enum definition lists its constant names in declaration order and gives its default
		// as a name.
		assertEquals(List.of("FAST", "SAFE"), definition("enum").getEnumValues());
		assertEquals("FAST", definition("enum").getDefaultValueString());
	}

	@Test
	void modifiedFlagCloneAndCopy() throws CloneNotSupportedException {
		PropertyContainerMemory container = new PropertyContainerMemory();
		assertFalse(container.isModifiedState());
		assertTrue(container.putString("a", "1"));
		assertTrue(container.isModifiedState());
		container.setModifiedState(false);
		// putString reports whether the text changed; storing the same text again returns false
		// and leaves the flag clear.
		assertFalse(container.putString("a", "1"), "same value");
		assertFalse(container.isModifiedState());

		// The clone holds its own values: changing it leaves the original at 1, while only the
		// clone is marked modified.
		PropertyContainerMemory clone = (PropertyContainerMemory) container.clone();
		clone.putString("a", "2");
		assertEquals("1", container.getString("a"));
		assertTrue(clone.isModifiedState());

		// The copy constructor carries over the source's values and its set flag; after copyFrom
		// the values and the clear flag match container.
		PropertyContainerMemory copy = new PropertyContainerMemory(clone);
		assertEquals("2", copy.getString("a"));
		assertTrue(copy.isModifiedState());
		copy.copyFrom(container);
		assertEquals("1", copy.getString("a"));
		assertFalse(copy.isModifiedState());
		// A PropertyContainer made by a proxy answering null to every call is not a
		// PropertyContainerMemory, and copyFrom refuses it.
		PropertyContainer foreign = (PropertyContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PropertyContainer.class }, (proxy, method, arguments) -> null);
		assertThrows(UnsupportedOperationException.class, () -> copy.copyFrom(foreign));
	}

	/**
	 * A caller's project, over a memory container.
	 */
	record CallerProject(PropertyContainer getPropertyContainer, File getProjectFilePath) implements Project {

		/**
		 * Only the two record components are read by these tests; the object container methods
		 * give fixed answers.
		 */
		@Override
		public ObjectContainer<?> getObjectContainer(String pID) {
			return null;
		}

		@Override
		public List<String> getObjectContainerIDs() {
			return List.of();
		}

		@Override
		public ObjectContainer<?> createObjectContainer(String pID, Class<?> pClass) {
			return new ObjectContainerMemory<>(pID);
		}
	}

	@Test
	void projectDefaultGetters() {
		PropertyContainerMemory container = new PropertyContainerMemory();
		Project project = new CallerProject(container, new File("projects/demo/demo.lrp"));
		PropertyDefinition string = definition("string");
		// Project's getters read through getPropertyContainer: an unset property gives the
		// definition's default, and an absent ID with a null default gives an empty string.
		assertEquals("text", project.getString(string));
		assertEquals("", project.getString("absent", null));
		assertEquals(Mode.FAST, project.getEnum(definition("enum"), Mode.class));
		container.put(definition("enum"), Mode.SAFE);
		container.putBoolean("flag", true);
		// By ID, the stored name is resolved against the given enum class.
		assertEquals(Mode.SAFE, project.getEnum("test.enum", Mode.class));
		assertTrue(project.getBoolean("flag", false));
		assertFalse(project.getBoolean(definition("boolean")));
		container.putString("test.enum", "GONE");
		// Unlike getObject on the container, which falls back, Project's getEnum throws on an
		// unknown stored name.
		assertThrows(IllegalArgumentException.class, () -> project.getEnum(definition("enum"), Mode.class));
		// The folder and file name come from the project file path; with no path the folder string
		// is null.
		assertEquals(new File("projects/demo"), project.getProjectFolder());
		assertEquals("demo.lrp", project.getProjectFileName());
		assertNull(new CallerProject(container, null).getProjectFolderStr());
	}
}
