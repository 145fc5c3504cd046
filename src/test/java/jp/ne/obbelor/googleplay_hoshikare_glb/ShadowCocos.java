/*
 * A Robolectric shadow that replaces three static Cocos entry points and appends each call to one
 * static list. Because the list is copy-on-write, other threads can add to it while a test reads
 * it, and entries stay until something clears them.
 */
package jp.ne.obbelor.googleplay_hoshikare_glb;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.ne.obbelor.Cocos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records what reaches the engine's native entry points, as "name:value". */
@Implements(Cocos.class)
public class ShadowCocos {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void setVersion(String version) {
		calls.add("setVersion:" + version);
	}

	@Implementation
	protected static void downloadProgress(int n) {
		calls.add("downloadProgress:" + n);
	}

	@Implementation
	protected static void json(String json) {
		calls.add("json:" + json);
	}
}
