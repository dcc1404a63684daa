/*
 * A leaf of the menu tree that holds a title and the message to read; Menu.Add sets its parent,
 * and its Add and Remove do nothing, so it never has children.
 */
package pt.aldalor.utad_innovation.bengala;

public class MenuEntry implements IMenu {
    public MenuEntry (){

    }

    /**
     * Null until Menu.Add or setParent assigns it; NavigationMenu.leftMenu climbs from here to the
     * parent's parent.
     */
    Menu parent;
    public Menu getParent() {
        return parent;
    }
    public void setParent(Menu parent) {
        this.parent = parent;
    }

    public MenuEntry(String title, String mensage) {
        this.mensage = mensage;
        this.title = title;
    }

    String mensage;
    @Override
    public void setMensage(String mensage) {
        this.mensage = mensage;
    }
    @Override
    public String getMensage() {
        return mensage;
    }


    String title;
    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void Add(IMenu menu) {
        // Uma entrada nao tem elementos filhos
    }
    @Override
    public void Remove(IMenu menu) {
        // Uma entrada nao tem elementos filhos
    }
}
