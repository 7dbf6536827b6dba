/*
 * Drives the menus from the main menu down: the items each list offers, where Back leads, options
 * kept across a restart, Exit and the pause form. Each test starts its own emulator run and waits
 * on screen numbers after each choice.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startGoesSplashTitleMenu() {
        Phone phone = Phone.start();
        Vector history = (Vector) phone.field("history");
        // history records screen states 1 and 2 before the main menu appears.
        assertEquals("[1, 2]", history.toString());
        assertEquals("Main menu", phone.current().getTitle());
        assertArrayEquals(new String[]{"Play", "Options", "Help", "About", "Exit"}, phone.items());
    }

    @Test
    public void optionsAreSavedAndReadAtTheNextStart() throws Exception {
        Phone phone = Phone.start();
        phone.choose("Options");
        phone.waitScreen(6);
        assertArrayEquals(new String[]{"Sound", "Vibration"}, phone.items());
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) phone.current();
        assertTrue(list.isSelected(0));
        // Clears Sound, which starts on; Back saves the choice, and with optionFlags[0] false
        // SoundPlayer.play returns without playing.
        list.setSelectedIndex(0, false);
        phone.command("Back");
        phone.waitScreen(4);
        assertFalse(Strategy.optionFlags[0]);
        // The change is already in the record store BooleanStorage1 before the MIDlet exits.
        RecordStore store = RecordStore.openRecordStore("BooleanStorage1", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        phone.choose("Exit");
        // With the flags cleared, restart has to read them again from the stores it keeps, giving
        // Sound off and Vibration still on.
        Strategy.optionFlags = null;
        phone.restart();
        assertFalse(Strategy.optionFlags[0]);
        assertTrue(Strategy.optionFlags[1]);
        phone.choose("Options");
        phone.waitScreen(6);
        assertFalse(((javax.microedition.lcdui.List) phone.current()).isSelected(0));
    }

    @Test
    public void helpAndAboutGoBack() {
        Phone phone = Phone.start();
        phone.choose("Help");
        phone.waitScreen(7);
        assertTrue(text((Form) phone.current()).indexOf("ends the turn") > 0);
        phone.command("Back");
        phone.waitScreen(4);
        phone.choose("About");
        phone.waitScreen(8);
        // The texts of the About form's StringItems, joined exactly, with the line break they
        // carry.
        assertEquals("(C) 2005. All rights reserved.\n1.0.0", text((Form) phone.current()));
        phone.command("Back");
        phone.waitScreen(4);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.start();
        phone.choose("Exit");
        // The MIDlet has ended once the emulator's current MIDlet is something else.
        phone.waitFor("the host's launcher", new Phone.Condition() {
            public boolean holds() {
                return phone.running() != phone.game;
            }
        });
    }

    @Test
    public void playListsGoBack() {
        Phone phone = Phone.start();
        phone.choose("Play");
        phone.waitScreen(10);
        assertArrayEquals(new String[]{"Campaign", "Two players"}, phone.items());
        phone.choose("Campaign");
        phone.waitScreen(17);
        // Without a save the Campaign list offers only New game; Continue appears once slot 1
        // holds one.
        assertArrayEquals(new String[]{"New game"}, phone.items());
        phone.command("Back");
        phone.waitScreen(10);
        phone.choose("Two players");
        phone.waitScreen(20);
        assertArrayEquals(new String[]{"New game"}, phone.items());
        phone.command("Back");
        phone.waitScreen(10);
        phone.command("Back");
        phone.waitScreen(4);
    }

    @Test
    public void pauseFormResumesOrQuits() {
        Phone phone = Phone.start();
        phone.open("Campaign", "New game");
        phone.toBattle();
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(13);
        // No on the pause form returns to the battle on screen 12, where keys move the cursor
        // again.
        phone.command("No");
        phone.waitScreen(12);
        phone.key(Phone.RIGHT);
        assertEquals(2, phone.cursor()[0]);
        phone.quit();
        // Quitting the battle drops its unit list.
        assertNull(phone.game.units);
    }

    /**
     * Joins the texts of every item, each of which must be a StringItem, with nothing between
     * them.
     */
    private static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }
}
