/*
 * Looks up replacement text for a word ID in an injected map; attachment lookups always return
 * null.
 */
package af.base.service;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SimpleFakeWordService implements IFakeWordService{
	public Map<String, String> dicReplace;

	public Map<String, String> getDicReplace() {
		return dicReplace;
	}

	public void setDicReplace(Map<String, String> dicReplace) {
		this.dicReplace = dicReplace;
	}

	@Override
	public String replaceFakeWord(String fakeWordID) {
		// Gives null for an ID that is not in the map; the map must be set first.
		return this.dicReplace.get(fakeWordID);
	}

	@Override
	public byte[] replaceFakeAttachment(String fakeAttachmentID) {
		return null;
	}

}
