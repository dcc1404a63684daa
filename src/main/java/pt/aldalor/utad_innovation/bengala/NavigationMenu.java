package pt.aldalor.utad_innovation.bengala;

import android.content.Context;

import java.sql.SQLException;
import java.util.List;

import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.bengala.POI;
import pt.aldalor.utad_innovation.App;
import pt.aldalor.utad_innovation.R;

/**
 * Esta classe estabelece os menus e as suas opçoes e entradas
 */
public class NavigationMenu {

    /**
     * Set to 0 whenever rightMenu enters a submenu and on every leftMenu.
     */
    private int same;

    public int getSame() {
        return same;
    }

    public void setSame(int same) {
        this.same = same;
    }
    /**
     * Menu aonde se encontra a raiz do menu
     */
    private Menu menu;
    /**
     * Menu atual onde se encontra o polegar
     */
    private Menu currentLayer;


    private int axuHeadIndex;


    /**
     * Last submenu entered, or the layer just left. rightMenu will not enter a submenu equal to
     * it, and leftMenu clears it only on the root layer.
     */
    private IMenu auxcurrentHead= null;
    /**
     * elemento atual para favorecer o anunciar qual a opçao
     * de menu onde se encontra
     */
    private IMenu currentHead= null;

    Context context;

    public NavigationMenu(Context context) throws SQLException {
        // context must be set before LoadMenu reads strings through it. LoadMenu also creates
        // menu, so currentLayer is assigned after it.
        this.context = context;
        LoadMenu();
        currentLayer=menu;
    }



    /**
     * Aceder aos recursos android
     * @param id String ID
     * @return String em causa
     */
    private String getString(int id){
       return context.getString(id);
    }

    /**
     * Chamada de funçao para carregar o menu
     */
    private void LoadMenu() throws SQLException {
        //ROOT menu//
        menu=new Menu(getString(R.string.MenuTitle),getString(R.string.MenuMensage));
        /*
         * Carregar da base as infos acerca da innovation
         */
        List<InfoItem> innovations= App.Companion.getInstance().getDatabase().getInfoItemsFiltered("category","Innovation",DBHelper.NO_LIMIT,"orderValue",true);
        // Root order is fixed by the Add calls: innovations, program, speakers, navigation, then
        // the turn-off entry.
        Menu InnovMenu= new Menu(getString(R.string.SummerInov),getString(R.string.SummerInov));
         /*
          Popular as innovations
        */
        for (InfoItem info : innovations) {
            InnovMenu.Add(new MenuEntry(info.getTitle(),info.getTitle()+", "+info.getDescription()));
        }
        menu.Add(InnovMenu);

        /*
        Carregar da base o programa atual
         */
        List<CalendarItem> programs= App.Companion.getInstance().getDatabase().getCurrentCalendarEvents(-1L);
        Menu ProgMenu= new Menu(getString(R.string.Programa),getString(R.string.Programa));
        for (CalendarItem prog : programs) {
            // The message starts with ", " and does not include the title.
            ProgMenu.Add(new MenuEntry(prog.getTitle(),", "+getString(R.string.Dia)+" "+prog.getStartDate()+" "+getString(R.string.AS)+" "+prog.getStartHour()+" "+getString(R.string.Horas)+" "+getString(R.string.Loc)+" "+prog.getLocation()));
        }
        menu.Add(ProgMenu);

        /*
         * Carregar para a base os oradores
         */
        List<InfoItem> oradores= App.Companion.getInstance().getDatabase().getInfoItemsFiltered("category","Oradores",DBHelper.NO_LIMIT,"orderValue",true);
        Menu OraMenu= new Menu(getString(R.string.Ora),getString(R.string.Ora));
        for (InfoItem infoItem : oradores) {
            OraMenu.Add(new MenuEntry(infoItem.getTitle(),", "+infoItem.getDescription()));
        }
        menu.Add(OraMenu);

        /*
        *Carregar todos os pontos de interesse
         */
        Menu NavigMenu= new Menu(getString(R.string.Navigation),getString(R.string.Navigation));
        List<POI> ptsInt = App.Companion.getInstance().getDatabase().getPoiWithCategory(2);
        for (POI poi : ptsInt) {
            // The POI internal id becomes the title and the description the message.
            NavigMenu.Add(new MenuEntry(poi.getInternal_id(),poi.getDescricao()));
        }
        menu.Add(NavigMenu);


        //Desligar stick
        MenuEntry stick = new MenuEntry(getString(R.string.TurnOffStick),getString(R.string.TurnOffStick));
        menu.Add(stick);

    }


    /**
     * Obter a camada atual do menu
     * @return Camada do menu atual
     */
    public Menu getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Alterar para uma camada de menu
     * @param currentLayer Nova camada para o menu
     */
    public void setCurrentLayer(Menu currentLayer) {
        // Null is ignored, so these setters cannot clear the layer or head; restartMenu does that.
        if(currentLayer!=null)
            this.currentLayer = currentLayer;
    }

    /**
     * Obter a cima do menu atual
     * @return IMenu actual cima do menu
     */
    public IMenu getCurrentHead() {
        return currentHead;
    }
    /**
     * Obter o elemento auxiliar do menu
     * @return IMenu auxiliar
     */
    public IMenu getAuxCurrentHead() {
        return auxcurrentHead;
    }
    /**
     * Alterar a cima do menu
     * @param head IMenu Atual
     */
    public void setCurrentHead(IMenu head) {
        if(head!=null)
            this.currentHead = head;
    }

    /**
     * Converter um objecto para o tipo indicado
     * @param clazz Class de referencia
     * @param obj Objecto de referencia
     * @param <T> Tipo Conversivel
     * @return Object casted, ou null se nao for do tipo
     */
    public static <T> T as(Class<T> clazz, Object obj) {
        if (clazz.isInstance(obj)) {
            return clazz.cast(obj);
        } else {
            return null;
        }
    }

    /**
     * Descer no menu atual
     */
    public void downMenu(){
        MoveHead(true);
    }
    /**
     * Subir no menu atual
     */
    public void upMenu(){
        MoveHead(false);
    }
    /**
     * Deslocar na camada actual e verificar se estamos numa sub camada
     */
    public void rightMenu(){
        // Only an exact Menu is entered. A headIndex of -1 makes the next down select the first
        // element and the next up the last. currentHead stays on the submenu until a move.
        if(currentHead!=null) {
            if (currentHead.getClass() == Menu.class) {
                if(auxcurrentHead!=currentHead) {
                    auxcurrentHead = currentHead;
                    currentLayer = as(Menu.class, currentHead);
                    currentLayer.setHeadIndex(-1); //Começar do princípio
                    same=0;
                }
            }
        }
    }
    /**
     * Deslocar na camada actual para a esquerda
     */
    public void leftMenu(){
        same=0;
        // Clearing this on the root layer keeps the entry branch below from running there. There
        // the entry's parent has no parent, and currentLayer would become null.
        if(as(Menu.class,currentLayer).getParent()==null){
            auxcurrentHead=null;
        }
        if(currentHead!=null) {
            if (currentHead.getClass() == Menu.class) {
                // Head still on a submenu, just entered or selected in this layer: go to that
                // submenu's parent.
                currentLayer = as(Menu.class,currentHead).getParent();
            }else if (currentHead.getClass()==MenuEntry.class){
                if(as(MenuEntry.class,currentHead).getParent()!=null) //Nao Permitir que um entry suba em termos de posiçao
                    // pois isto e outra camada de menu
                    if(auxcurrentHead!=null) {
                        // Stepping out of a submenu: the layer becomes the one holding it, and the
                        // head returns to the submenu itself.
                        auxcurrentHead = currentLayer;
                        currentLayer = as(MenuEntry.class,currentHead).getParent().getParent();
                        currentHead=auxcurrentHead;
                    }
            }
        }
    }
    /**
     * Alterar a posiçao do polegar no menu
     * descer/subir!
     */
    private void MoveHead(boolean direction){
        // On an empty layer Move fails and currentHead keeps its old value.
        if (currentLayer.Move(direction)) {
            currentHead=currentLayer.getHead();
        }
    }

    /**
     * The root's own headIndex is kept, so moves continue from the previous root position.
     */
    public void restartMenu(){
        currentLayer=menu;
        auxcurrentHead=null;
        currentHead=null;
    }
}
