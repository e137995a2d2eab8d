/*
 * Dumps each Object of the default scene with GenericMapper and checks that the dump naming OBCube
 * also shows lay=[1]; reaching the end without OBCube fails the test.
 */
package lm.blender.loader;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GenericMapperTest {
	@Test
	public void dumpsFieldValuesAndNestedNames() {
		BlenderLoader loader = new BlenderLoader();
		BlenderDB db = BlenderDBTest.parse(loader, BlenderLoaderTest.BLEND + "BlenderDefault_248.blend");

		for(BlenderObject object : db.getAll("Object")) {
			String dump = new GenericMapper(0, 2, loader.getGlobalStructure(), object).toString();
			if(dump.contains("'name=OBCube'")) {
				assertTrue(dump, dump.contains("lay=[1]"));
				return;
			}
		}
		throw new AssertionError("no OBCube");
	}
}
