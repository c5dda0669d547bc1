/*
 * Maps a single-bit message mask to the colour SysInfo holds for that kind of message. getColor
 * looks up the mask stored at a given row of the list passed to the constructor. Every
 * construction replaces the static colors vector, which all instances share.
 */
package clark.editor.XMLMessage;

import clark.info.SysInfo;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.Vector;

//A container of colors that is filled with the corresponding colouring of the previous
//vector of messages.
//Gives the colour corresponding to each message

public class MessageColors implements Serializable {

    public static Vector colors;
    private LinkedList messageMasks;

    public MessageColors(LinkedList messageMasks){
        colors = new Vector();
        this.messageMasks = messageMasks;
    }

    public Color getColor(int row){
        short mask;
        // Each element must be a Short, and a row outside the list makes LinkedList.get throw.
        mask = ((Short) messageMasks.get(row)).shortValue();
        return getMaskClor(mask);
    }

    public static Color getMaskClor(short mask) {

        // Only the six exact single-bit values match a case. A combined mask such as 3 (1 + 2) or
        // 0 returns null.
        switch (mask) {

            case 1: {
                return SysInfo.getInstance().getElMislacedColor();
            }
            case 2: {
                return SysInfo.getInstance().getElUnknownColor();
            }
            case 4: {
                return SysInfo.getInstance().getElOthersColor();
            }
            case 8: {
                return SysInfo.getInstance().getAttrIDIDRefColor();
            }
            case 16: {
                return SysInfo.getInstance().getAttrOthersColor();
            }
            case 32: {
                return SysInfo.getInstance().getConstraintsColor();
            }
            default: {
                return null;
            }

        }

    }

}
