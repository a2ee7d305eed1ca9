// Stand-in for Minecraft's TitleScreen (class_442): the menu shown before joining, with its main buttons.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100, y = field_22790 / 4 + 48;
        // These buttons do nothing when pressed, unlike Minecraft's, which open their screens or
        // quit the game.
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.singleplayer"), b -> { }).method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.multiplayer"), b -> { }).method_46434(x, y + 24, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.online"), b -> { }).method_46434(x, y + 48, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.options"), b -> { }).method_46434(x, y + 84, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.quit"), b -> { }).method_46434(x + 102, y + 84, 98, 20).method_46431());
    }
}
