/*
 * Loads the character image for a nonzero id from a numbered path; id 0 yields null.
 */
package app.menu;

import RenroNex.GameImage;
import RenroNex.StringUtil;

public final class CharacterImages {

	public static GameImage loadCharacterImage(int id){
		GameImage img = null;
		if(id == 0) return img;
		img = StringUtil.loadImage("/syspic/zhujuespx" + id + ".png");
		return img;
	}

}
