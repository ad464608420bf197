package game.menu;

import RenroNex.GameImage;
import RenroNex.StringUtil;

/**
 * CharacterImageLoader - 角色图加载器
 */
public final class CharacterImageLoader {

    /**
     * 加载角色图像
     * 根据 value 加载对应 zhujuespx 图片
     * @param value 角色编号 (0=无)
     * @return 加载后的 Image，value=0 时返回 null
     */
    public static GameImage loadCharacterImage(int value) {
        // 调试输出
        System.out.println(new StringBuffer("                 ").append(value).toString());

        GameImage image = null;
        // Zero returns null without loading anything. For example, value 3 loads
        // /syspic/zhujuespx3.png.
        if (value == 0) {
            return image;
        }

        String path = new StringBuffer("/syspic/zhujuespx").append(value).append(".png").toString();
        image = StringUtil.loadImage(path);
        return image;
    }
}
