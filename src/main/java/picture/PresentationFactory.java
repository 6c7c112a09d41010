/*
 * Keeps a static, ordered registry of presentation types, seeded with five built-in ones, and
 * builds presentations for pictures from it. presentationByName restores a presentation from its
 * serialized string by matching a registered name prefix. getJPopupMenu lists every registered
 * type, disables the incompatible ones, and on selection replaces the picture's presentation.
 * Because the Vector is shared static state, registering or removing a type changes all later
 * menus and lookups.
 */
package picture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class PresentationFactory {

    /**
     * Registration order sets the menu order and decides which type wins in presentationByName
     * when more than one name is a prefix of the string.
     */
    private static Vector pres = new Vector();
    /**
     * Held separately so createDefaultPresentation needs no search; it is also the first registry
     * entry.
     */
    private static PresentationType defaultPT = new DefaultPresentation();

    static {
        pres.addElement(defaultPT);
        pres.addElement(new BlackWhitePresentation());
        pres.addElement(new ColorPresentation());
        pres.addElement(new ComplexPresentation());
        pres.addElement(new SelectPresentation());
    }

    // Inner Class
    private static final class MenuActionListener implements java.awt.event.ActionListener {

        private final Picture p;
        private final PresentationType pt;

        public MenuActionListener(Picture p, PresentationType pt) {
            this.p = p;
            this.pt = pt;
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // If creation throws anything, the picture is reset to its default presentation.
                p.setPresentation(pt.createPresentation(p));
            } catch (Exception ex) { // IllegalArgumentException PictureException
                p.setDefaultPresentation();
            }
        }
    }

    public static void registerPresentationType(PresentationType pt) { pres.addElement(pt); }

    public static void removePresentationType(PresentationType pt) { pres.removeElement(pt); }

    public static Enumeration getAllRegisteredPresentationTypes() { return pres.elements(); }

    public static Presentation createDefaultPresentation(Picture p) {
        try {
            return defaultPT.createPresentation(p);
        } catch (PictureException ex) {
            // A creation failure becomes null, so callers must cope with a null presentation.
            return null;
        } 
    }

    // Wird zum Deserialisieren benötigt.
    public static Presentation presentationByName(Picture p, String s) throws PictureException {
        Enumeration temp = pres.elements();

        while(temp.hasMoreElements()) {
            PresentationType elem = (PresentationType) temp.nextElement();
            String name = elem.getName();

            // For example, "Auswahl-Darstellung$2" matches the type named "Auswahl-Darstellung";
            // the first compatible match wins.
            if(s.startsWith(name) && elem.isCompatible(p)) {
                try {
                    // Skips the name plus one separator character, so the parameter is "2". If the
                    // string is only the name, substring throws, and the catch builds a
                    // presentation without parameters.
                    return elem.createPresentation(p, s.substring(name.length()+1));
                } catch (Exception ex) {
                    return elem.createPresentation(p);
                }
            }
        }

        // Reached when no compatible registered type matched, so the result may be null.
        return createDefaultPresentation(p);
    }

    /**
     * Adds an item that a presentation reuses in every popup; al is registered on it only once,
     * however often the popup is built.
     */
    static void addMenuItem(JPopupMenu pm, JMenuItem item, ActionListener al) {
        pm.add(item);
        item.removeActionListener(al);
        item.addActionListener(al);
    }

    /**
     * Generiert ein JPopupMenu für das angeforderte Bild mit den unterschiedlichen
     * Darstellungsformen, wobei die aktuell aktive markiert ist.
     * @param p das Bild
     * @param al ActionListener für die Menüeinträge
     * @return JPopupMenu 
     */
    public static JPopupMenu getJPopupMenu(Picture p, ActionListener al) {
        JPopupMenu jpm = new JPopupMenu("");
        Enumeration temp = pres.elements();
        // The picture must already have a presentation; its type marks the item that starts
        // selected.
        PresentationType actualType = p.getPresentation().getPresentationType();
        ButtonGroup bg = new ButtonGroup();

        while(temp.hasMoreElements()) {
            PresentationType elem = (PresentationType) temp.nextElement();
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(elem.getName());
            // The group keeps the items mutually exclusive.
            bg.add(item);

            if(elem.equals(actualType))
                item.setSelected(true);

            if (! elem.isCompatible(p)) {
                item.setEnabled(false);
            } else {
                // Only compatible items get the caller's listener and one that switches the
                // picture to this type.
                item.addActionListener(al);
                item.addActionListener(new MenuActionListener(p, elem));
            }
            jpm.add(item);
        }

        return jpm;
    }
}
