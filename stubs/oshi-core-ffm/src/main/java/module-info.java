/**
 * Stand-in for the module com.github.oshi.ffm of oshi-core-ffm: it hands on to oshi-core
 * (module com.github.oshi), whose hardware types its callers use.
 */
module com.github.oshi.ffm {
	requires transitive com.github.oshi;
	exports oshi.ffm;
}
