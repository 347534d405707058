/*
 * Builds a challenge screen: a start button, a line with two values from GameState.loadLabels, a
 * two-option choice, and one scrollable list under it. The list shows either the user's challenges
 * (ownedPanel) or a second list (otherPanel). The constructor loads the first owned page
 * synchronously. Later page loads run on worker threads that call fetchOwnedPage or
 * fetchOtherPage, swap a freshly built panel into children and end the loading indicator. update
 * moves focus between the button, the choice and the active list, and onItemEvent acts on
 * selections. Each list keeps its own page index, size, page count and served page.
 */
package unnamed;

import java.util.Vector;

public final class ChallengeMenu extends GamePanel {
    /**
     * Requested page of the owned list. It starts at 1, the paging rows step it by one, and every
     * load overwrites it with the served page.
     */
    private int pageIndex;
    private int pageSize;
    /**
     * Page count and served page that GameState reported after the last owned load;
     * buildOwnedPanel passes both to Layout.arrange.
     */
    private int pageCount;
    private int servedPage;
    /**
     * The same paging state for the second list; only fetchOtherPage fills it.
     */
    private int otherPageIndex;
    private int otherPageSize;
    private int otherPageCount;
    private int otherServedPage;
    /**
     * ChallengeInfo items of the current owned page. A row's position in ownedPanel is used
     * directly as an index into this vector, so rows and items must stay in the same order.
     */
    private Vector challengeList;
    /**
     * Items of the second list's current page. It stays null until fetchOtherPage first runs, so
     * buildOtherPanel can only run after that.
     */
    private Vector challengerList;
    private String winRate;
    private String challengePoints;
    /**
     * Public so the worker threads can remove, rebuild and re-add it.
     */
    public Panel ownedPanel;
    /**
     * Stays null until the first switch to the second list, which is why onItemEvent starts
     * ReloadThread instead of building it directly.
     */
    public Panel otherPanel;
    private Button startButton;
    private Panel arenaChoice;
    /**
     * Running y position used for the top-down layout. After the constructor it holds the top of
     * the list area, and both build methods use it for the panel bounds.
     */
    private int cursorY;
    
    /**
     * Places each widget at cursorY and then advances cursorY by the widget's height plus a
     * 2-pixel gap. For example, with innerY 30 and a 14-pixel label height, the button sits at 32,
     * the labels at 55, the choice at 71 and the list at 96. The constructor ends with the choice
     * focused and the list inactive.
     */
    public ChallengeMenu() {
        super();
        this.pageIndex = 1;
        this.pageSize = 10;
        this.otherPageIndex = 1;
        this.otherPageSize = 10;
        this.winRate = "";
        this.challengePoints = "";
        this.caption = "\u6311\u6218";
        this.mode = 2;
        // Only indexes 2 and 3 are read, so the array needs at least four entries.
        final String[] labels = GameState.loadLabels();
        this.winRate = labels[2];
        this.challengePoints = labels[3];
        // Must run before buildOwnedPanel, which iterates challengeList and reads pageCount and
        // servedPage.
        this.loadOwnedPage();
        this.font = Fonts.normal;
        this.cursorY = this.innerY;
        this.cursorY += 2;
        this.startButton = new Button("\u53d1\u8d77\u6311\u6218", Fonts.small, Fonts.small.stringWidth("\u53d1\u8d77\u6311\u6218"));
        this.startButton.style = 1;
        // Centres the button horizontally; with innerWidth 200 and a 60-pixel button, x is innerX
        // + 70.
        this.startButton.x = this.innerX + (this.innerWidth - this.startButton.width) / 2;
        this.startButton.y = this.cursorY;
        this.startButton.height = 21;
        this.startButton.focused = false;
        this.add(this.startButton);
        this.cursorY += this.startButton.height;
        this.cursorY += 2;
        final Label label = new Label(0, new StringBuffer("\u80dc\u7387:").append(this.winRate).toString(), Fonts.normal);
        final Label label2 = new Label(0, new StringBuffer("\u8363\u8a89\u70b9\u6570:").append(this.challengePoints).toString(), Fonts.normal);
        label.x = this.innerX + 6;
        label.y = this.cursorY;
        // Right-aligns the second label 6 pixels in from the inner right edge, mirroring the first
        // label's 6-pixel left inset.
        label2.x = this.innerX + this.innerWidth - label2.width - 6;
        label2.y = this.cursorY;
        this.add(label);
        this.add(label2);
        this.cursorY += label.height;
        this.cursorY += 2;
        // In update and onItemEvent, the choice's selectedIndex 0 means the owned list and 1 means
        // the second list.
        this.arenaChoice = this.addChoice("\u7ade\u6280\u573a", "\u67e5\u770b\u6218\u679c", this.innerX, this.cursorY, this.innerWidth, 25, 6);
        this.arenaChoice.active = true;
        this.arenaChoice.focus();
        this.cursorY += 25;
        // cursorY now marks the list top, which buildOwnedPanel uses for the panel bounds.
        this.buildOwnedPanel();
        this.add(this.ownedPanel);
        this.startButton.focused = false;
        this.ownedPanel.active = false;
    }
    
    /**
     * Fetches the page named by pageIndex, then copies the static pageCount and servedPage that
     * GameState leaves behind. fetchOtherPage reads the same static fields, so they are copied
     * right after this call.
     */
    private void loadOwnedPage() {
        this.challengeList = GameState.loadChallenges(this.pageIndex, this.pageSize);
        this.pageCount = GameState.pageCount;
        this.servedPage = GameState.servedPage;
        // pageIndex takes the value just read into servedPage, so the next load uses that value
        // rather than the one passed above.
        this.pageIndex = this.servedPage;
    }
    
    /**
     * Each frame gives input to one focus holder, checked in order: the start button, then the
     * choice, then whichever list is active.
     */
    public final void update() {
        super.update();
        // This branch reads the raw Input.keyCode, while the other branches read Input.action.
        if (this.startButton.focused) {
            switch (Input.keyCode) {
                case 6:
                    this.startButton.focused = false;
                    this.arenaChoice.active = true;
                    return;
                case 8:
                    this.startButton.handleInput();
                    return;
                default:
                    return;
            }
        }
        else if (this.arenaChoice.active) {
            // The choice handles the input first, and the switch below then tests the same
            // Input.action. Action 1 moves focus from the choice to the button.
            this.arenaChoice.handleInput();
            switch (Input.action) {
                case 1:
                    this.startButton.focused = true;
                    this.arenaChoice.active = false;
                    break;
                // Action 6 enters the list that matches the chosen option. Option 1 dereferences
                // otherPanel, so that panel must already have been built.
                case 6:
                    if (this.arenaChoice.selectedIndex == 0) {
                        this.startButton.focused = false;
                        this.arenaChoice.active = false;
                        this.ownedPanel.active = true;
                        this.ownedPanel.focus();
                        break;
                    }
                    if (this.arenaChoice.selectedIndex == 1) {
                        this.startButton.focused = false;
                        this.arenaChoice.active = false;
                        this.otherPanel.active = true;
                        this.otherPanel.focus();
                    }
                    break;
            }
        }
        else {
            if (this.ownedPanel != null && this.ownedPanel.active) {
                // Action 1 on the first row, or on an empty list, hands focus back to the choice.
                // The current row is deselected and selectedIndex is set to -1, so no row looks
                // current when focus returns.
                if (Input.action == 1 && (this.ownedPanel.selectedIndex == 0 || this.ownedPanel.children.size() == 0)) {
                    this.arenaChoice.active = true;
                    this.ownedPanel.active = false;
                    ((ListRow)this.ownedPanel.currentRow()).view.selected = false;
                    this.ownedPanel.selectedIndex = -1;
                    this.ownedPanel.refresh();
                    return;
                }
                this.ownedPanel.handleInput();
                return;
            }
            if (this.otherPanel != null && this.otherPanel.active) {
                // The second list uses the same exit rule.
                if (Input.action == 1 && (this.otherPanel.selectedIndex == 0 || this.otherPanel.children.size() == 0)) {
                    this.arenaChoice.active = true;
                    this.otherPanel.active = false;
                    ((ListRow)this.otherPanel.currentRow()).view.selected = false;
                    this.otherPanel.selectedIndex = -1;
                    this.otherPanel.refresh();
                    return;
                }
                this.otherPanel.handleInput();
            }
        }
    }
    
    /**
     * Each panel's listener is this menu, so widgets call back here with themselves as o, and the
     * branch on o picks the action.
     */
    public final void onItemEvent(final Object o, final int n) {
        super.onItemEvent(o, n);
        if (o == this.startButton) {
            // Only sets pendingState to 1; GameState.screen makes the actual screen change.
            GameState.screen.pendingState = 1;
            return;
        }
        if (o == this.arenaChoice) {
            // Option 0 rebuilds the owned list from the challengeList already loaded, without
            // fetching, and replaces whichever panel was showing.
            if (this.arenaChoice.selectedIndex == 0) {
                this.children.removeElement(this.otherPanel);
                this.children.removeElement(this.ownedPanel);
                this.buildOwnedPanel();
                this.children.addElement(this.ownedPanel);
                this.ownedPanel.active = false;
                if (this.otherPanel != null) {
                    this.otherPanel.active = false;
                }
            }
            else if (this.arenaChoice.selectedIndex == 1) {
                // On the first visit the second list has no data, so ReloadThread fetches and
                // builds it behind the loading indicator. Later visits rebuild it from the cached
                // challengerList.
                if (this.otherPanel == null) {
                    GameState.showLoading();
                    new ReloadThread(this).start();
                    return;
                }
                this.children.removeElement(this.ownedPanel);
                this.children.removeElement(this.otherPanel);
                this.buildOtherPanel();
                this.children.addElement(this.otherPanel);
                if (this.ownedPanel != null) {
                    this.ownedPanel.active = false;
                }
                this.otherPanel.active = false;
                // select(-1) leaves no row highlighted until the user enters the list.
                this.otherPanel.select(-1);
                return;
            }
        }
        else if (o == this.ownedPanel) {
            final Label currentRow = this.ownedPanel.currentRow();
            // Kind 0 rows are challenges and kind 1 rows are paging controls; other kinds are
            // ignored.
            switch (currentRow.kind) {
                default:
                    return;
                case 0: {
                    final ListRow listRow = (ListRow)this.ownedPanel.currentRow();
                    final ChallengeInfo challengeInfo = (ChallengeInfo)this.challengeList.elementAt(this.ownedPanel.selectedIndex);
                    // view.index is the label chosen within the row. buildOwnedPanel appends the
                    // left label first, so 0 is the left action and 1 the right one.
                    if (listRow.view.index == 0) {
                        // Kinds 5 and 0 take the same path here: the id is stored, the level is
                        // started, and levelId is assigned after startLevel returns.
                        if (challengeInfo.kind == 5) {
                            GameState.challengeId = challengeInfo.id;
                            GameState.startLevel();
                            GameState.levelId = challengeInfo.levelId;
                            System.out.println(new StringBuffer("....................levelId:").append(challengeInfo.levelId).toString());
                            return;
                        }
                        if (challengeInfo.kind == 0) {
                            GameState.challengeId = challengeInfo.id;
                            GameState.startLevel();
                            GameState.levelId = challengeInfo.levelId;
                            System.out.println(new StringBuffer("....................levelId:").append(challengeInfo.levelId).toString());
                            return;
                        }
                        break;
                    }
                    else if (listRow.view.index == 1) {
                        System.out.println("...............xiang xi ye............");
                        // For kind 5 the right label stores the challenge in Selection and asks
                        // for state 112; for kind 0 it removes the challenge.
                        if (challengeInfo.kind == 5) {
                            System.out.println("this is  challengerType55555555555555555");
                            Selection.selectedChallenge = challengeInfo;
                            GameState.screen.pendingState = 112;
                            return;
                        }
                        if (challengeInfo.kind == 0) {
                            // Removes the item from GameState, from the local vector and from the
                            // panel at the same position, so later indexes stay aligned.
                            GameState.removeChallenge(challengeInfo.id);
                            this.challengeList.removeElementAt(this.ownedPanel.selectedIndex);
                            this.ownedPanel.dropRow();
                            // When the page empties, pageIndex steps back one page unless it is
                            // already 1, and the reload runs synchronously. Deleting the last item
                            // on page 3 loads page 2, while emptying page 1 reloads page 1.
                            if (this.challengeList.size() == 0) {
                                if (this.pageIndex > 1) {
                                    --this.pageIndex;
                                }
                                this.loadOwnedPage();
                                this.children.removeElement(this.ownedPanel);
                                this.buildOwnedPanel();
                                this.add(this.ownedPanel);
                                // This rebuild is entered right away with row 0 selected and
                                // active, unlike the other rebuild paths, which leave the list
                                // inactive.
                                this.ownedPanel.select(0);
                                this.ownedPanel.active = true;
                                return;
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 1: {
                    final ListRow listRow2 = (ListRow)currentRow;
                    // The text of the chosen label decides the direction. A match with the
                    // previous-page text, the branch that prints ...prePage, decrements pageIndex;
                    // anything else increments it. The load then replaces pageIndex with the
                    // served page.
                    if (((Label)listRow2.view.labels.elementAt(listRow2.view.index)).text.equals("\u4e0a\u4e00\u9875")) {
                        System.out.println("...prePage");
                        --this.pageIndex;
                        // ClearOtherThread refetches the owned page and rebuilds the list on a
                        // separate thread.
                        this.reloadPage();
                        return;
                    }
                    System.out.println("...nextPage");
                    ++this.pageIndex;
                    this.reloadPage();
                    return;
                }
            }
        }
        else if (o == this.otherPanel) {
            final Label currentRow2 = this.otherPanel.currentRow();
            switch (currentRow2.kind) {
                default:
                    return;
                case 0: {
                    // Only kind 5 rows act, by opening the same state-112 view as the owned list.
                    final ChallengeInfo challengeInfo3 = (ChallengeInfo)this.challengerList.elementAt(this.otherPanel.selectedIndex);
                    if (challengeInfo3.kind == 5) {
                        Selection.selectedChallenge = challengeInfo3;
                        GameState.screen.pendingState = 112;
                        return;
                    }
                    break;
                }
                case 1: {
                    final ListRow listRow3 = (ListRow)currentRow2;
                    // The results list pages with its own index, and ClearPagesThread reloads it.
                    if (((Label)listRow3.view.labels.elementAt(listRow3.view.index)).text.equals("\u4e0a\u4e00\u9875")) {
                        System.out.println("...prePage");
                        --this.otherPageIndex;
                        this.reloadOtherPage();
                        return;
                    }
                    System.out.println("...nextPage");
                    ++this.otherPageIndex;
                    this.reloadOtherPage();
                    return;
                }
            }
        }
    }
    
    /**
     * Creates a new panel on every call rather than clearing the old one, so each caller removes
     * the previous ownedPanel from children before adding the result.
     */
    public final void buildOwnedPanel() {
        this.ownedPanel = new Panel();
        this.ownedPanel.setWidth(this.innerWidth);
        this.ownedPanel.scrollable = true;
        this.ownedPanel.active = false;
        this.ownedPanel.listener = this;
        for (int i = 0; i < this.challengeList.size(); ++i) {
            final ChallengeInfo challengeInfo = (ChallengeInfo)this.challengeList.elementAt(i);
            // Each challenge becomes a ListRow wrapping a Row of kind 5 that carries the name and
            // up to two action labels.
            final ListRow view = new ListRow();
            view.width = this.ownedPanel.contentWidth;
            final Row view2 = new Row();
            view2.kind = 5;
            view2.paddingX = 2;
            view2.paddingY = 2;
            view2.font = Fonts.normal;
            view2.opaque = false;
            view.setView(view2);
            Layout.layoutRow(view2, challengeInfo.name, view2.width, 0);
            System.out.println(new StringBuffer("challenge.challengerUid").append(challengeInfo.challengerUid).toString());
            System.out.println(new StringBuffer("GameCommunity.user.UID").append(GameState.user.uid).toString());
            // The labels depend on kind. Kind 5 gets two fixed labels, kind 0 gets a pair chosen
            // by whether the user issued the challenge, and any other kind gets none.
            switch (challengeInfo.kind) {
                default: {
                    view2.selected = false;
                    view2.select(0);
                    view.setView(view2);
                    break;
                }
                case 5: {
                    final Label label = new Label(5876190, "\u53c2\u52a0", view2.font);
                    final Label label2 = new Label(5876190, "\u67e5\u770b", view2.font);
                    view2.add(label);
                    // Shifts the left label 6 pixels and the right one 10 pixels beyond where add
                    // and addRight put them. Both labels are appended in left-right order.
                    label.x += 6;
                    view2.addRight(label2);
                    label2.x += 10;
                    view2.labels.addElement(label);
                    view2.labels.addElement(label2);
                    view2.selected = false;
                    view2.select(0);
                    view.setView(view2);
                    break;
                }
                case 0: {
                    final String s;
                    final String s2;
                    // own challenges can be continued or deleted, others' accepted or refused
                    if (challengeInfo.challengerUid.equals(GameState.user.uid)) {
                        s = "\u7ee7\u7eed";
                        s2 = "\u5220\u9664";
                    }
                    else {
                        s = "\u5e94\u6218";
                        s2 = "\u62d2\u7edd";
                    }
                    final Label label5 = new Label(5876190, s, view2.font);
                    final Label label6 = new Label(5876190, s2, view2.font);
                    view2.add(label5);
                    label5.x += 6;
                    view2.addRight(label6);
                    label6.x += 10;
                    view2.labels.addElement(label5);
                    view2.labels.addElement(label6);
                    view2.selected = false;
                    view2.select(0);
                    view.setView(view2);
                    break;
                }
            }
            this.ownedPanel.add(view);
            view.setView(view2);
        }
        // An empty page gets a single placeholder row instead of arranged rows. Its height
        // argument is width/40 cast to byte, for example 6 at a width of 240.
        if (this.challengeList.size() == 0) {
            this.ownedPanel.add(Layout.placeholder(this.ownedPanel.contentWidth, (byte)(this.width / 40)));
        }
        else {
            Layout.arrange(this.ownedPanel, this.width, this.pageCount, this.servedPage);
        }
        // The height runs from cursorY to 25 pixels past innerHeight; with innerHeight 250 and
        // cursorY 96, it is 179.
        this.ownedPanel.setBounds(this.innerX, this.cursorY, this.innerWidth, this.innerHeight + 25 - this.cursorY);
        this.ownedPanel.active = false;
    }
    
    /**
     * Mirrors buildOwnedPanel over challengerList, but only kind 5 rows get a label, a single one,
     * and the paging values come from the other* fields.
     */
    public final void buildOtherPanel() {
        this.otherPanel = new Panel();
        this.otherPanel.setWidth(this.innerWidth);
        this.otherPanel.scrollable = true;
        this.otherPanel.active = false;
        this.otherPanel.listener = this;
        for (int i = 0; i < this.challengerList.size(); ++i) {
            final ChallengeInfo challengeInfo = (ChallengeInfo)this.challengerList.elementAt(i);
            final ListRow view = new ListRow();
            // Row width is read from ownedPanel, so ownedPanel must exist when this runs.
            view.width = this.ownedPanel.contentWidth;
            final Row view2 = new Row();
            view2.kind = 5;
            view2.paddingX = 2;
            view2.paddingY = 2;
            view2.font = Fonts.normal;
            view2.opaque = false;
            view.setView(view2);
            Layout.layoutRow(view2, challengeInfo.name, view2.width, 0);
            if (challengeInfo.kind == 5) {
                final Label label = new Label(5876190, "\u67e5\u770b", view2.font);
                label.x += 6;
                view2.add(label);
                view2.labels.addElement(label);
            }
            view2.selected = false;
            view2.select(0);
            view.setView(view2);
            this.otherPanel.add(view);
            view.setView(view2);
            this.otherPanel.listener = this;
        }
        if (this.challengerList.size() == 0) {
            this.otherPanel.add(Layout.placeholder(this.otherPanel.contentWidth, (byte)(this.width / 40)));
        }
        else {
            Layout.arrange(this.otherPanel, this.width, this.otherPageCount, this.otherServedPage);
        }
        this.otherPanel.setBounds(this.innerX, this.cursorY, this.innerWidth, this.innerHeight + 25 - this.cursorY);
        this.otherPanel.active = false;
    }
    
    private void reloadPage() {
        // The loading indicator shown here is cleared by the worker's endLoading call.
        GameState.showLoading();
        new ClearOtherThread(this).start();
    }

    private void reloadOtherPage() {
        GameState.showLoading();
        new ClearPagesThread(this).start();
    }
    
    /**
     * Leaves the screen by requesting pendingState 0 rather than switching directly.
     */
    public final void leaveScreen() {
        GameState.screen.pendingState = 0;
    }
    
    /**
     * Static bridge that lets the worker threads run the private loadOwnedPage.
     */
    static void fetchOwnedPage(final ChallengeMenu challengeMenu) {
        challengeMenu.loadOwnedPage();
    }
    
    /**
     * Loads the other list's page the same way loadOwnedPage does, including replacing
     * otherPageIndex with the value read into otherServedPage.
     */
    static void fetchOtherPage(final ChallengeMenu challengeMenu) {
        challengeMenu.challengerList = GameState.loadOtherChallenges(challengeMenu.otherPageIndex, challengeMenu.otherPageSize);
        challengeMenu.otherPageCount = GameState.pageCount;
        challengeMenu.otherServedPage = GameState.servedPage;
        challengeMenu.otherPageIndex = challengeMenu.otherServedPage;
    }
}
