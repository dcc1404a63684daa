package pt.aldalor.utad_innovation.bengala;

/**
 * An element of the stick's menu tree: a menu with elements, or an entry.
 */
public interface IMenu {
    void setMensage(String mensage);

    String getMensage();

    void setTitle(String title);

    String getTitle();

    void Add(IMenu menu);

    void Remove(IMenu menu);
}
