/*
 * Checks ORMGuid's text form: toString writes both halves as uppercase hex in 8-4-4-4-12 groups,
 * and the string constructor reads that form or 32 plain lowercase digits.
 */
package in.melterex.nativ;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ORMGuidTest {
	@BeforeClass
	public static void loadLibrary() throws Exception {
		// ORMDatastore's static initializer loads libnativ.
		Class.forName("in.melterex.nativ.ORMDatastore");
	}

	@Test
	public void textFormRoundTrips() {
		ORMGuid guid = new ORMGuid(0x0123456789ABCDEFL, 0xFEDCBA9876543210L);
		assertEquals("01234567-89AB-CDEF-FEDC-BA9876543210", guid.toString());
		assertEquals(guid, new ORMGuid(guid.toString()));
		assertEquals(guid, new ORMGuid("0123456789abcdeffedcba9876543210"));
	}

	@Test
	public void textThatIsNotAGuidLeavesZero() {
		// Text with a digit missing or a non-hex character yields the zero guid instead of
		// throwing.
		assertEquals(new ORMGuid(0, 0), new ORMGuid("01234567-89AB-CDEF-FEDC-BA987654321"));
		assertEquals(new ORMGuid(0, 0), new ORMGuid("01234567-89AB-CDEF-FEDC-BA987654321G"));
	}
}
