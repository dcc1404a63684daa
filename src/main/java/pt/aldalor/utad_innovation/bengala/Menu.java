package pt.aldalor.utad_innovation.bengala;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe mae que descreve o menu
 */
public class Menu implements IMenu  {
    /**
     * Titulo do menu
     */
    public String title;

    /**
     * Returns null instead of throwing when obj is not a clazz instance, including when obj is
     * null.
     */
    public static <T> T as(Class<T> clazz, Object obj) {
        if (clazz.isInstance(obj)) {
            return clazz.cast(obj);
        } else {
            return null;
        }
    }

    /**
     * Elemento raiz de uma arvore atual
     */
    public IMenu head;
    public IMenu getHead(){
        // -1 means nothing is selected yet.
        if(headIndex==-1){
            return null;
        }else {
            return Elements.get(headIndex);
        }
    }

    /**
     * Posiçao na lista atual de entradas
     */
    public int headIndex =-1;
    public int getHeadIndex() {
        return headIndex;
    }
    public void setHeadIndex(int headIndex) {
        this.headIndex = headIndex;
    }
    /**
     * Lista de todos os elementos da arvore
     * estes elementos podem representar tambem um menu
     */
    public List<IMenu> Elements ;
    public List<IMenu> getElements() {
        return Elements;
    }
    public void setElements(List<IMenu> elements) {
        Elements = elements;
    }

    /**
     * Nó superior na arvore
     */
    public Menu parent;
    public Menu getParent() {
        return parent;
    }
    public void setParent(Menu parent) {
        this.parent = parent;
    }

    /**
     * Construtor Vazio
     */
    public Menu (){
        Elements = new ArrayList<>();
        parent=null;
    }

    /**
     * Mensagem a ler
     */
    public String mensage;
    @Override
    public void setMensage(String mensage) {
        this.mensage = mensage;
    }
    @Override
    public String getMensage() {
        return mensage;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Construtor
     *
     * @param title   Titulo do Menu
     * @param mensage Mensagem do menu
     */
    public Menu(String title, String mensage) {
        this.mensage = mensage;
        this.title = title;
        Elements = new ArrayList<IMenu>();
        parent = null;
    }

    /**
     * Moves the selection with wrap-around: true to the next element, false to the previous. From
     * -1, true selects index 0 and false the last. E.g. with 3 elements, forward from 2 goes to 0.
     * An empty list returns false and leaves headIndex unchanged.
     */
    public boolean Move(boolean direction)
    {
        if (Elements.size() == 0) {
            return false;
        }
        if (direction) {
            if (headIndex < Elements.size() - 1)
                headIndex++;
            else
                headIndex = 0;

        } else {
            if (headIndex > 0)
                headIndex--;
            else
                headIndex = Elements.size() - 1;

        }

        return true;
    }

    /**
     * Adicionar elementos a arvore
     * @param menu Elemento a adicionar
     */
    @Override
    public void Add(IMenu menu){
        // Parent is set only for the exact MenuEntry or Menu class; subclasses are added without
        // it. The same element can be added twice.
        if(menu.getClass()== MenuEntry.class)
            as(MenuEntry.class,menu).parent=this;
        else
            if(menu.getClass()== Menu.class)
                as(Menu.class,menu).parent=this;
        Elements.add(menu);
    }
    @Override
    public void Remove(IMenu menu){
        // Removes the first equal element; headIndex is not adjusted.
        Elements.remove(menu);
    }
}
