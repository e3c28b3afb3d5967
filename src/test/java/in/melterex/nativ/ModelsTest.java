/*
 * Checks the model classes, their JSON reading and writing through ORMJson, and Parcel round
 * trips, without opening a datastore. Each test builds its own objects with new.
 */
package in.melterex.nativ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import java.util.Date;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
	static final ORMGuid PID = new ORMGuid(0x1111L, 0x2222L);

	/**
	 * Class.forName runs ORMDatastore's static initialization once before any test, though no
	 * datastore is created here.
	 */
	@BeforeClass
	public static void loadLibrary() throws Exception {
		Class.forName("in.melterex.nativ.ORMDatastore");
	}

	/**
	 * A new Image has null object fields and a zero float, and setting a field to null clears it
	 * again. getPrimaryKey returns the pid, and setCleanRating stores a value just as setRating
	 * does.
	 */
	@Test
	public void setAndReadEveryFieldType() {
		Image image = new Image();
		assertNull(image.getPid());
		assertNull(image.getMime());
		assertNull(image.getUploadedDate());
		assertEquals(0f, image.getRatingsAverage(), 0f);
		image.setPid(PID);
		image.setMime("image/png");
		image.setUploadedDate(new Date(1234567890123L));
		image.setRatingsAverage(3.5f);
		assertEquals(PID, image.getPid());
		assertEquals(PID, image.getPrimaryKey());
		assertEquals("image/png", image.getMime());
		assertEquals(new Date(1234567890123L), image.getUploadedDate());
		assertEquals(3.5f, image.getRatingsAverage(), 0f);
		image.setMime(null);
		assertNull(image.getMime());

		Rating rating = new Rating();
		assertEquals(0, rating.getRating());
		rating.setCleanRating(4);
		assertEquals(4, rating.getRating());
	}

	@Test
	public void serializeAndReadBack() throws Exception {
		Tag tag = new Tag();
		tag.setCleanPid(PID);
		tag.setCleanName("caf\u00e9 \uD83D\uDE00");
		String all = ORMJson.serialize(tag);
		assertTrue(all, all.contains("\\u00e9"));
		assertEquals("caf\u00e9 \uD83D\uDE00", ORMJson.readTag(all).getName());
		// Kind 1: the pid and the changed fields only.
		assertFalse(new JSONObject(ORMJson.serialize(tag, 1)).has(Tag.NAME));
		tag.setName("changed");
		JSONObject changed = new JSONObject(ORMJson.serialize(tag, 1));
		assertEquals("changed", changed.getString(Tag.NAME));
		assertEquals(PID.toString(), changed.getString(Tag.PID));

		Comment comment = new Comment();
		comment.setContents("hello");
		Comment[] read = ORMJson.readCommentArray(ORMJson.serializeArrayToJSON(new Comment[] {comment, new Comment()}, 0));
		assertEquals(2, read.length);
		assertEquals("hello", read[0].getContents());
		assertNull(read[1].getContents());
		// What is read back is clean: kind 1 holds no changed field.
		assertFalse(new JSONObject(ORMJson.serialize(read[0], 1)).has(Comment.CONTENTS));
	}

	/**
	 * Set fields come back from the Parcel after rewinding it, and the unset thumb reads back as
	 * null.
	 */
	@Test
	public void parcelRoundTrip() {
		Static s = new Static();
		s.setPid(PID);
		s.setPath("/data/a.png");
		s.setLastUpdatedTimestamp(new Date(42));
		Parcel parcel = Parcel.obtain();
		s.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Static back = Static.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(PID, back.getPid());
		assertEquals("/data/a.png", back.getPath());
		assertEquals(new Date(42), back.getLastUpdatedTimestamp());
		assertNull(back.getThumb());
	}

	/**
	 * Text that is not JSON gives an ORMException mentioning a parse error; a string where rating
	 * expects a number also throws ORMException.
	 */
	@Test
	public void wrongJsonThrows() {
		try {
			ORMJson.readTag("not json");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ORMException);
			assertTrue(e.getMessage(), e.getMessage().contains("parse error"));
		}
		try {
			ORMJson.readRatingArray("[{\"rating\": \"five\"}]");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof ORMException);
		}
	}
}
