/*
 * Runs Robolectric tests of the JSON parsers: BannArg in its plain and extended forms, Page titles
 * from attachments, and Contact fields.
 */
package com.elvaza.kate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void bannArgPlainAndExtended() throws Exception {
		// Plain form (flag false): id arrays become lists of Long, and the full object lists stay
		// null.
		BannArg plain = BannArg.parse(new JSONObject("{\"members\":[1,2],\"groups\":[10]}"), false);
		assertEquals(Arrays.asList(1L, 2L), plain.members);
		assertEquals(Arrays.asList(10L), plain.groups);
		assertNull(plain.full_groups);

		// Extended form (flag true): group and profile objects are parsed with names unescaped,
		// and the plain members list stays null.
		BannArg extended = BannArg.parse(new JSONObject("{\"groups\":[{\"id\":5,\"name\":\"A &amp; B\"}],"
				+ "\"profiles\":[{\"id\":7,\"first_name\":\"Иван\",\"last_name\":\"Петров\"}]}"), true);
		assertEquals(5, extended.full_groups.get(0).gid);
		assertEquals("A & B", extended.full_groups.get(0).name);
		assertEquals(7, extended.profiles.get(0).uid);
		assertEquals("Иван", extended.profiles.get(0).first_name);
		assertNull(extended.members);
	}

	@Test
	public void pageTitleIsUnescaped() throws Exception {
		// "&amp;amp;" shows the unescape order: "&amp;" is replaced last, so one layer is removed
		// and "&amp;" remains.
		Page page = Page.parseFromAttachment(new JSONObject(
				"{\"title\":\"&quot;Вики&quot; &lt;1&gt; &amp;amp;\",\"id\":3,\"group_id\":4}"));
		assertEquals("\"Вики\" <1> &amp;", page.title);
		assertEquals(3, page.id);
		assertEquals(4, page.group_id);
	}

	@Test
	public void contactFields() throws Exception {
		Contact c = Contact.parse(new JSONObject(
				"{\"user_id\":5,\"desc\":\"директор\",\"email\":\"a@b.c\",\"phone\":\"+7\"}"));
		// user_id is a boxed Long, so the expected value is boxed too, and assertEquals compares
		// objects rather than primitives.
		assertEquals(Long.valueOf(5), c.user_id);
		assertEquals("директор", c.desc);
		assertEquals("a@b.c", c.email);
		assertEquals("+7", c.phone);
	}
}
