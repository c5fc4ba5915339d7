package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class ScriptRunner {

    static String scriptName;

    static Vector scriptLines;

    private static String pendingText;

    static int state;

    private int scriptPointer;

    private GameCanvas game;

    public short questId;

    boolean restoringSave = false;

    public ScriptRunner(GameCanvas game) {
        choiceScripts = new String[2];
        this.game = game;
        loadStringTable();
    }

    static String[] stringTable;

    static int stringCount;

    static int[] variables;

    private void loadStringTable() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
            stringTable = new String[stringCount = stream.readInt()];
            variables = new int[stringCount];
            for (int i = 0; i < stringCount; i++) {
                stringTable[i] = stream.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    static final int EXECUTE_COMPLETE = 5;
    static final int RUNNING = 3;

    final void run() {
        ScriptRunner.scriptLines = new Vector(150);
        for (int i = 0; i < variables.length; ++i) {
            variables[i] = 0;
        }
        setVariable("isSmsVer", 1);
        state = RUNNING;
        while (state != EXECUTE_COMPLETE) {
            step();
        }
    }

    static final int LOADING = 4;

    final boolean loadScript(String name) {
        state = LOADING;
        scriptPointer = 0;
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        scriptName = name;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script" + name));
        scriptLines.removeAllElements();
        try {
            while (true) {
                String element = in.readUTF();
                ScriptRunner.scriptLines.addElement(element);
            }
        } catch (EOFException ex) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ScriptRunner.state = RUNNING;
        return true;
    }

    final void step() {
        if (state == RUNNING) {
            if (scriptPointer < scriptLines.size()) {
                executeLine((String) scriptLines.elementAt(scriptPointer));
                ++scriptPointer;
                return;
            }
            state = EXECUTE_COMPLETE;
            if (game.heroCollision) {
                game.fightController.startBattle();
            }
            game.paused = false;
            scriptLines.removeAllElements();
        }
    }

    private void executeLine(String line) {
        // label lines end with ':' and are not executed
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        System.out.println("ST\uff1a" + (int) line.charAt(0) + "[" + line.substring(1) + "]");
        switch (line.charAt(0)) {
            case '\0': {
                int label = getIntArg(line, 2);
                if (!evaluateExpression(getToken(line, 1))) {
                    // condition failed: skip forward to the matching end marker
                    for (int p = scriptPointer; p < scriptLines.size(); ++p) {
                        String target = (String) scriptLines.elementAt(p);
                        if (label == 0 && target.compareTo(String.valueOf('\u0001')) == 0 || label > 0
                                && target.compareTo(String.valueOf('\u0001') + label) == 0) {
                            break;
                        }
                        ++scriptPointer;
                    }
                    return;
                }
                if (!game.paused && GameCanvas.sessionStarted) {
                    GameCanvas.sessionStarted = false;
                    return;
                }
                break;
            }
            case '\u0002':
                scriptPointer = scriptLines.size();
                return;
            case '\u0003': {
                String[] ops = {"+", "-", "*", "/", "%"};
                String expr;
                int target = indexOfString(splitArg(expr = line.substring(1, line.length()).trim(), 1, "="));
                int eq = expr.indexOf('=');
                int opPos = 0;
                int op = -1;
                for (int i = 0; i < ops.length; ++i) {
                    if ((opPos = expr.indexOf(ops[i])) >= 0) {
                        op = i;
                        break;
                    }
                }
                if (op >= 0) {
                    String leftName = expr.substring(eq + 1, opPos).trim();
                    String rightName = expr.substring(opPos + 1, expr.length()).trim();
                    int left;
                    if ((left = getVariable(leftName)) == 0) {
                        left = parseIntOrZero(leftName);
                    }
                    int right;
                    if ((right = getVariable(rightName)) == 0) {
                        right = parseIntOrZero(rightName);
                    }
                    int result = 0;
                    switch (op) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            if (right != 0) {
                                result = left / right;
                            }
                            break;
                        case 4:
                            if (right != 0) {
                                result = left % right;
                            }
                            break;
                        default:
                            break;
                    }
                    setVariable(stringTable[target], result);
                    return;
                }
                String value;
                if (indexOfString(value = expr.substring(eq + 1, expr.length()).trim()) >= 0) {
                    setVariable(stringTable[target], getVariable(value));
                    break;
                }
                setVariable(stringTable[target], parseIntOrZero(value));
                return;
            }
            case '\u0004': {
                String[] names = new String[10];
                String[] dirs = new String[10];
                int[] steps = new int[10];
                boolean[] waits = new boolean[10];
                int maxSteps = 0;
                for (int i = 0; i < 10; ++i) {
                    names[i] = getToken(line, (i << 2) + 1);
                    dirs[i] = getToken(line, (i << 2) + 2);
                    steps[i] = getIntArg(line, (i << 2) + 3);
                    waits[i] = getBoolArg(line, (i << 2) + 4);
                    if (names[i] == null) {
                        break;
                    }
                    if (steps[i] > maxSteps) {
                        maxSteps = steps[i];
                    }
                    setObjectMovement(findObject(names[i]), dirCode(dirs[i].toLowerCase()), steps[i], waits[i]);
                }
                // follow the object with the longest walk
                for (int i = 0; i < 10; ++i) {
                    if (steps[i] == maxSteps) {
                        game.walkerName = names[i];
                        return;
                    }
                }
                return;
            }
            case '\u0005': {
                loadScript(getToken(line, 1));
                scriptPointer = -1;
                return;
            }
            case '\u0006':
                enterLevel(getToken(line, 1));
                return;
            case '\u0007':
                restoreState();
                return;
            case '\b': {
                pendingText = getToken(line, 1);
                game.loadLevel(pendingText);
                return;
            }
            case '\t':
                placeObjects(getIntArg(line, 1), getIntArg(line, 2), getToken(line, 3).toLowerCase(), getIntArg(line, 4), getIntArg(line, 5));
                return;
            case '\n':
                GameCanvas.hero.setAnimation(dirCode(getToken(line, 1).toLowerCase()));
                for (int i = 1; i < GameCanvas.followers.size(); ++i) {
                    Actor actor = (Actor) GameCanvas.followers.elementAt(i);
                    actor.direction = GameCanvas.hero.direction;
                }
                return;
            case '\u000b': {
                createObject(getToken(line, 1), getIntArg(line, 2), dirCode(getToken(line, 3).toLowerCase()), getIntArg(line, 4),
                        getIntArg(line, 5), getToken(line, 6), getIntArg(line, 7), getIntArg(line, 8), getIntArg(line, 9),
                        getBoolArg(line, 10));
                return;
            }
            case '\f':
                removeObject(getToken(line, 1));
                return;
            case '\r': {
                findObject(getToken(line, 1)).setAnimation(dirCode(getToken(line, 2).toLowerCase()));
                return;
            }
            case '\u000e':
                game.walkerName = GameCanvas.hero.name;
                setObjectMovement(GameCanvas.hero, dirCode(getToken(line, 1).toLowerCase()), getIntArg(line, 2), getBoolArg(line, 3));
                return;
            case '\u000f':
                game.walkerName = getToken(line, 1);
                setObjectMovement(findObject(game.walkerName), dirCode(getToken(line, 2).toLowerCase()), getIntArg(line, 3), getBoolArg(line, 4));
                return;
            case '\u0011': {
                String name = getToken(line, 1);
                String text = getToken(line, 2);
                getIntArg(line, 3);
                getIntArg(line, 4);
                showDialog(name, text, getBoolArg(line, 5));
                return;
            }
            case '\u0012':
                showMessage(getToken(line, 1), getIntArg(line, 2), getBoolArg(line, 3), getBoolArg(line, 4), (byte) 0);
                return;
            case '\u0013':
                setDialogEntry(getIntArg(line, 1), getIntArg(line, 2), getToken(line, 3));
                return;
            case '\u0014': {
                findObject(getToken(line, 1)).state = (byte) getIntArg(line, 2);
                return;
            }
            case '\u0015':
                setExpressions(line);
                return;
            case '\u0017': {
                findObject(getToken(line, 1)).blocking = getBoolArg(line, 2);
                return;
            }
            case '\u0018': {
                String[] names = new String[10];
                String[] dirs = new String[10];
                for (int i = 0; i < 10; ++i) {
                    names[i] = getToken(line, (i << 1) + 1);
                    dirs[i] = getToken(line, (i << 1) + 2);
                    if (names[i] == null) {
                        break;
                    }
                    findObject(names[i]).setAnimation(dirCode(dirs[i].toLowerCase()));
                }
                return;
            }
            case '\u0019': {
                getToken(line, 1);
                return;
            }
            case '\u001b': {
                int count = 0;
                boolean more = true;
                while (more) {
                    if (getToken(line, count + 2) != null && !getToken(line, count + 2).equals("")) {
                        count++;
                        continue;
                    }
                    more = false;
                }
                break;
            }
            case '\u001c':
                return;
            case '\u001d':
                shake(getIntArg(line, 1));
                return;
            case '\u001f':
                addGold(getIntArg(line, 1));
                return;
            case '!': {
                String music;
                if ((music = getToken(line, 1)).equals("MUSIC_CITY")) {
                    GameCanvas.changeMusic((byte) 1);
                    break;
                }
                if (music.equals("MUSIC_MAIN")) {
                    GameCanvas.changeMusic((byte) 4);
                    break;
                }
                if (music.equals("MUSIC_COUNTRY")) {
                    GameCanvas.changeMusic((byte) 2);
                    break;
                }
                if (music.equals("MUSIC_FIGHT")) {
                    GameCanvas.changeMusic((byte) 3);
                    break;
                }
                if (music.equals("MUSIC_CAVE")) {
                    GameCanvas.changeMusic((byte) 0);
                }
                return;
            }
            case '"': {
                int ms;
                if ((ms = getIntArg(line, 1)) <= 0) {
                    ms = 1000;
                }
                showMessage("", ms, false, false, (byte) 0);
                return;
            }
            case '#':
                setPartyMember(getToken(line, 1), getBoolArg(line, 2), getBoolArg(line, 3));
                return;
            case '$': {
                int count = 0;
                boolean more = true;
                while (more) {
                    if (getIntArg(line, count + 1) > 0) {
                        count++;
                        continue;
                    }
                    more = false;
                }
                game.fightController.extraIds = new int[count];
                for (int i = 0; i < count; ++i) {
                    game.fightController.extraIds[i] = getIntArg(line, i + 1);
                }
                return;
            }
            case '%':
                if (getBoolArg(line, 1)) {
                    GameCanvas.hero.state = 4;
                    return;
                }
                GameCanvas.hero.state = 0;
                return;
            case '\'':
                game.weatherType = getIntArg(line, 1);
                game.particleCount = getIntArg(line, 2);
                return;
            case '(':
                return;
            case ')':
                return;
            case '*':
                GameCanvas.inputLocked = getBoolArg(line, 1);
                return;
            case '+':
                return;
            case ',':
                raiseLevel(getToken(line, 1), getIntArg(line, 2));
                return;
            case '-':
                moveObjectToFront(getIntArg(line, 1));
                return;
            case '.':
                setCameraPosition(getIntArg(line, 1), getIntArg(line, 2), getIntArg(line, 3));
                return;
            case '/':
                for (int i = 0; i < GameCanvas.activeFighters.length; ++i) {
                    if (GameCanvas.activeFighters[i] != null) {
                        GameCanvas.activeFighters[i].restoreAll();
                    }
                }
                return;
            case '0': {
                GfxUtil.setValues(getIntArg(line, 1), getIntArg(line, 2));
                return;
            }
            case '1':
                game.actionMap.setTileFlag(getIntArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3));
                return;
            case '2':
                return;
            case '3':
                return;
            case '4':
                return;
            case '5':
                if (GameCanvas.objectEffect != null) {
                    GameCanvas.objectEffect.close();
                    GameCanvas.objectEffect = null;
                    return;
                }
                break;
            case '6':
                return;
            case '7':
                return;
            case '8':
                return;
            case '9':
                return;
            case '<':
                GameCanvas.gameState = 19;
                startObjectEffect(line);
                return;
            case '=':
                setFade(parseHex(line, 1), getIntArg(line, 2));
                return;
            case '>':
                startFlash(parseHex(line, 1));
                return;
            case '?':
                giveItem(getIntArg(line, 1), getIntArg(line, 2), getBoolArg(line, 3));
                return;
            case '@':
                openShop(line);
                return;
            case 'A':
                setMission(getIntArg(line, 1));
                return;
            case 'B':
                showChoiceMenu((byte) getIntArg(line, 1), (short) getIntArg(line, 2), getToken(line, 3), getToken(line, 4));
                return;
            case 'C':
                showTitle(getToken(line, 1));
                return;
            case 'D':
                raiseSkillLevel(getToken(line, 1), getIntArg(line, 2), getIntArg(line, 3));
                return;
            case 'E':
                setEquipment(getToken(line, 1), getIntArg(line, 2), getIntArg(line, 3), getIntArg(line, 4), getIntArg(line, 5));
                return;
            case 'F':
                return;
            case 'G':
                setAllObjectsEnabled(getBoolArg(line, 1));
                return;
            case 'H':
                unlockSkills(getToken(line, 1), getIntArg(line, 2));
                return;
            case 'O':
                setSpeed(getIntArg(line, 1));
                return;
            case 'P':
                startTutorialBattle(getIntArg(line, 1));
                return;
            case 'Q':
                startScriptedBattle(line);
                return;
            case 'R':
                openInn(getIntArg(line, 1), getToken(line, 2), getToken(line, 3));
                return;
            case 'S':
                setSoftKeysShown(getBoolArg(line, 1));
                return;
            case 'T':
                setPauseFlag(getBoolArg(line, 1));
                return;
            case 'U':
                refreshGame();
                return;
            case 'V':
                updateSmsStage(getIntArg(line, 1));
                return;
            case 'W':
                confirmSmsPurchase(getIntArg(line, 1));
                break;
            default:
                break;
        }
    }

    private static void updateSmsStage(int stage) {
        if (stage == 1) {
            setVariable("smsStage", GameCanvas.appHost.hasFlag((byte) 9) ? 0 : 1);
        }
        if (stage == 2) {
            setVariable("smsStage", GameCanvas.appHost.hasFlag((byte) 10) ? 0 : 2);
        }
    }

    private static void confirmSmsPurchase(int code) {
        if (code == 1) {
            GameCanvas.appHost.alertBox.buildMessage("01", "01");
            GameCanvas.showMenu((byte) 9);
        }
        if (code == 2) {
            GameCanvas.appHost.alertBox.buildMessage("01", "02");
            GameCanvas.showMenu((byte) 10);
        }
    }

    private void refreshGame() {
        game.loadCommonImages();
    }

    private void startScriptedBattle(String args) {
        GameCanvas.inputLocked = false;
        short[] ids = GfxUtil.splitShorts(args.substring(1), ',');
        GameCanvas.gameState = 15;
        game.fightController.startSpecialBattle(ids);
    }

    private void startTutorialBattle(int mode) {
        game.storyScreen = new BattleScene(game, mode);
        game.storyScreen.init();
        GameCanvas.storyActive = true;
        GameCanvas.gameState = 60;
    }

    private static void setSpeed(int level) {
        GameCanvas.normalFrameDelay = GameCanvas.frameDelay;
        int speed = 1000 / level;
        GameCanvas.frameDelay = speed;
        if (speed == 10) {
            GameCanvas.turbo = false;
        } else {
            GameCanvas.turbo = true;
        }
    }

    private static int dirCode(String direction) {
        int dir = 1;
        if (direction.compareTo("u") == 0) {
            dir = 0;
        } else if (direction.compareTo("0") == 0) {
            dir = 0;
        } else if (direction.compareTo("r") == 0) {
            dir = 3;
        } else if (direction.compareTo("1") == 0) {
            dir = 3;
        } else if (direction.compareTo("l") == 0) {
            dir = 2;
        } else if (direction.compareTo("2") == 0) {
            dir = 2;
        } else if (direction.compareTo("d") == 0) {
            dir = 1;
        } else if (direction.compareTo("3") == 0) {
            dir = 1;
        } else if (direction.compareTo("4") == 0) {
            dir = 4;
        } else if (direction.compareTo("5") == 0) {
            dir = 5;
        } else if (direction.compareTo("6") == 0) {
            dir = 6;
        } else if (direction.compareTo("7") == 0) {
            dir = 7;
        } else if (direction.compareTo("8") == 0) {
            dir = 8;
        }
        return dir;
    }

    private static boolean evaluateCondition(String cond) {
        String[] ops = {"<", "=", ">", "!", "]", "["};
        int op = 0;
        int idx = 0;
        int i = 0;
        for (i = 0; i < ops.length; ++i) {
            idx = cond.indexOf(ops[i]);
            if (idx >= 0) {
                op = i;
                break;
            }
        }
        if (idx < 0) {
            return false;
        }
        int left = getVariable(cond.substring(0, idx));
        int right = getVariable(cond.substring(idx + 1, cond.length()));
        if (getVariable(cond.substring(idx + 1, cond.length())) == 0) {
            right = parseIntOrZero(cond.substring(idx + 1, cond.length()));
        }
        switch (op) {
            case 0: {
                if (left < right) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (left == right) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (left > right) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (left != right) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (left >= right) {
                    return true;
                }
                return false;
            }
            case 5: {
                if (left <= right) {
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private boolean evaluateExpression(String expr) {
        int andIndex = expr.indexOf("&&");
        int orIndex = expr.indexOf("||");
        String left = "";
        String right = "";
        if (andIndex > 0) {
            left = expr.substring(0, andIndex).trim();
            right = expr.substring(andIndex + 2, expr.length()).trim();
        }
        if (orIndex > 0) {
            left = expr.substring(0, orIndex).trim();
            right = expr.substring(orIndex + 2, expr.length()).trim();
        }
        if (andIndex > 0 && orIndex < 0) {
            if (evaluateCondition(left) && evaluateCondition(right)) {
                return true;
            }
            return false;
        }
        if (orIndex > 0) {
            if (evaluateExpression(left) || evaluateExpression(right)) {
                return true;
            }
            return false;
        }
        return evaluateCondition(expr);
    }

    private static int indexOfString(String str) {
        for (int i = 0; i < stringCount; ++i) {
            try {
                if (stringTable[i].toLowerCase().compareTo(str.toLowerCase()) == 0) {
                    return i;
                }
            } catch (Exception ex) {
            }
        }
        return -1;
    }

    private static int getVariable(String name) {
        for (int i = 0; i < stringCount; ++i) {
            if (stringTable[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variables[i];
            }
        }
        return 0;
    }

    private static String getToken(String str, int argNo) {
        String args;
        try {
            args = str.substring(1, str.length()).trim();
            if (args.length() <= 0) {
                return null;
            }
            args = args + ",";
            return splitArg(args, argNo, ",");
        } catch (Exception e) {
            return null;
        }
    }

    private boolean getBoolArg(String args, int argNo) {
        try {
            if (getToken(args, argNo).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private int getIntArg(String str, int argNo) {
        try {
            String s;
            if (indexOfString(s = getToken(str, argNo).trim()) >= 0) {
                return getVariable(s);
            }
            return parseIntOrZero(getToken(str, argNo));
        } catch (Exception ex) {
        }
        return 0;
    }

    private static int countArgs(String str) {
        int count = 0;
        char[] args = str.toCharArray();
        for (int i = 0; i < args.length; ++i) {
            if (args[i] == ',' && i + 1 < args.length) {
                ++count;
            }
        }
        ++count;
        return count;
    }

    private static int pow16(int base, int exponent) {
        int result = 1;
        for (int j = 0; j < exponent; ++j) {
            result <<= 4;
        }
        return result;
    }

    private final int parseHex(String str, int argNo) {
        try {
            char[] c = getToken(str, 1).trim().toCharArray();
            int hex = 0;
            for (int k = 0; k < c.length; ++k) {
                int digit = 0;
                switch (c[k]) {
                    case '1': {
                        digit = 1;
                        break;
                    }
                    case '2': {
                        digit = 2;
                        break;
                    }
                    case '3': {
                        digit = 3;
                        break;
                    }
                    case '4': {
                        digit = 4;
                        break;
                    }
                    case '5': {
                        digit = 5;
                        break;
                    }
                    case '6': {
                        digit = 6;
                        break;
                    }
                    case '7': {
                        digit = 7;
                        break;
                    }
                    case '8': {
                        digit = 8;
                        break;
                    }
                    case '9': {
                        digit = 9;
                        break;
                    }
                    case '0': {
                        digit = 0;
                        break;
                    }
                    case 'A':
                    case 'a': {
                        digit = 10;
                        break;
                    }
                    case 'B':
                    case 'b': {
                        digit = 11;
                        break;
                    }
                    case 'C':
                    case 'c': {
                        digit = 12;
                        break;
                    }
                    case 'D':
                    case 'd': {
                        digit = 13;
                        break;
                    }
                    case 'E':
                    case 'e': {
                        digit = 14;
                        break;
                    }
                    case 'F':
                    case 'f': {
                        digit = 15;
                        break;
                    }
                }
                hex += digit * pow16(16, c.length - 1 - k);
            }
            return hex;
        } catch (Exception ex) {
        }
        return 0;
    }

    static void setVariable(String name, int value) {
        variables[indexOfString(name)] = value;
    }

    final void syncMoney() {
        setVariable("money", ItemData.getGold());
    }

    private String[] choiceScripts;

    public static Vector effectTargets;

    public static Vector expressions;

    static void setState(int state) {
        ScriptRunner.state = state;
    }

    private static String splitArg(String str, int index, String sep) {
        if (index <= 0) {
            return null;
        }
        int start = 0;
        int end = 0;
        for (int l = 0; l < index; ++l) {
            if (l == 0) {
                start = end;
            } else {
                start = end + sep.length();
            }
            if (start >= str.length()) {
                return null;
            }
            end = str.indexOf(sep, start);
        }
        if (end == -1) {
            return str.substring(start).trim();
        }
        return str.substring(start, end).trim();
    }

    private static int parseIntOrZero(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
        }
        return 0;
    }

    private void enterLevel(String hint) {
        DialogRenderer.pickLoadingTip(game);
        DialogRenderer.resetLoadingAnimation(game);
        game.showLoading();
        game.repaintCanvas();
        GameCanvas.inputLocked = false;
        if (GameCanvas.hero != null) {
            GameCanvas.hero.layer = 1;
        }
        game.saveHint = hint;
        GameCanvas.stateTimer = 0;
        GameCanvas.hintTimer = 0;
    }

    private void restoreState() {
        if (restoringSave) {
            restoringSave = false;
            GameCanvas.cameraX = game.savedCameraX;
            GameCanvas.cameraY = game.savedCameraY;
            game.targetX = 0;
            game.targetY = 0;
            GameCanvas.hero.posX = game.savedHeroX;
            GameCanvas.hero.posY = game.savedHeroY;
            GameCanvas.hero.direction = game.savedHeroDir;
            for (int i = 1; i < GameCanvas.followers.size(); ++i) {
                Actor actor = (Actor) GameCanvas.followers.elementAt(i);
                actor.posX = GameCanvas.hero.posX;
                actor.posY = GameCanvas.hero.posY;
                actor.direction = GameCanvas.hero.direction;
            }
            for (int i = 0; i < game.heroHistory.length; ++i) {
                game.heroHistory[i][0] = GameCanvas.hero.posX;
                game.heroHistory[i][1] = GameCanvas.hero.posY;
                game.heroHistory[i][2] = GameCanvas.hero.direction;
            }
        }
        GameCanvas.stateTimer = 0;
        GameCanvas.gameState = 18;
    }

    private void placeObjects(int x, int y, String dir, int wx, int wy) {
        for (int j = 0; j < GameCanvas.followers.size(); ++j) {
            Actor actor = (Actor) GameCanvas.followers.elementAt(j);
            actor.posX = x * game.actionMap.tileW + wx;
            actor.posY = y * game.actionMap.tileH + wy;
            actor.direction = (byte) dirCode(dir);
            actor.active = true;
        }
        for (int j = 0; j < game.heroHistory.length; ++j) {
            game.heroHistory[j][0] = GameCanvas.hero.posX;
            game.heroHistory[j][1] = GameCanvas.hero.posY;
            game.heroHistory[j][2] = GameCanvas.hero.direction;
        }
        game.centerOnHero();
        game.actionMap.dirty = true;
    }

    private Vector dialogEntries;

    {
        dialogEntries = new Vector();
    }

    private void setDialogEntry(int tileX, int tileY, String label) {
        boolean found = false;
        if (label == null) {
            label = "";
        }
        int i = 0;
        while (i < dialogEntries.size()) {
            Coord coord = (Coord) dialogEntries.elementAt(i);
            if (coord.x == tileX && coord.y == tileY) {
                found = true;
                if (label.length() == 0) {
                    dialogEntries.removeElementAt(i);
                }
                break;
            }
            ++i;
        }
        if (!found && label.length() > 0) {
            dialogEntries.addElement(new Coord(tileX, tileY, label));
        }
    }

    final void showDialog(String speaker, String text, boolean inBattle) {
        game.dialogIndex = 0;
        game.dialogPhase = 0;
        game.dialogCharIndex = 0;
        game.dialogLineDone = false;
        game.subtitleText = speaker;
        GameCanvas.dialogLines = GameCanvas.wrapText(text, 256);
        if (!inBattle) {
            GameCanvas.gameState = 10;
        } else {
            GameCanvas.gameState = 15;
        }
        ScriptRunner.state = LOADING;
    }

    final void showMessage(String text, int ms, boolean withPanel, boolean blackout, byte mode) {
        GameCanvas.messageMode = mode;
        game.timedEventTarget = ms;
        game.timedEventCounter = 0;
        game.blackout = blackout;
        GameCanvas.messageLines = GameCanvas.wrapText(text, 280);
        GameCanvas.messageBox = new TextBox(GameCanvas.messageLines, 8, (240 - GameCanvas.messageLines.length * 17) / 2, GameCanvas.messageLines.length, 1, GameCanvas.viewWidth - 32);
        if (ms == 0) {
            GameCanvas.messageBox.showCursor = true;
        }
        GameCanvas.messageBox.showPanel = withPanel;
        GameCanvas.messageBox.compact = true;
        GameCanvas.messageBox.y = (GameCanvas.viewHeight - GameCanvas.messageBox.getHeight()) / 2;
        GameCanvas.messageBox.x = (GameCanvas.viewWidth - GameCanvas.messageBox.colWidth * GameCanvas.messageBox.columns) / 2;
        GameCanvas.gameState = 11;
        ScriptRunner.state = LOADING;
    }

    private void setObjectMovement(Actor obj, int dir, int steps, boolean waitForComplete) {
        obj.moveDir = (byte) dir;
        obj.counter = 0;
        obj.maxCount = steps * game.actionMap.tileW / obj.stepSize();
        obj.paused = true;
        obj.blocking = waitForComplete;
        ScriptRunner.state = LOADING;
    }

    final Actor createObject(String name, int charId, int mode, int x, int y, String alias, int category,
                             int wx, int wy, boolean smoothMove) {
        ScriptRunner.state = LOADING;
        Actor obj = new Actor(charId);
        if (mode < 4) {
            obj.direction = (byte) mode;
        } else {
            obj.action = (byte) mode;
            obj.frame = 0;
            obj.tick = 0;
            obj.paused = false;
            obj.direction = -1;
        }
        obj.name = name;
        if (alias != null && !alias.equals("")) {
            obj.message = alias;
        }
        obj.posX = x * game.actionMap.tileW + wx;
        obj.posY = y * game.actionMap.tileH + wy;
        obj.state = (byte) category;
        if (obj.state == 1 || obj.state == 6) {
            obj.homeX = obj.posX;
            obj.homeY = obj.posY;
        }
        if (obj.state == 6) {
            obj.animPeriod = 20;
        }
        // move the new object off the player's tile
        if (restoringSave && obj.intersects(game.savedHeroX, game.savedHeroY, GameCanvas.hero.sprite.tileWidth,
                GameCanvas.hero.sprite.tileHeight)) {
            obj.posY += game.actionMap.tileH;
            if (!game.canMove(obj)) {
                obj.posY -= game.actionMap.tileH << 1;
            }
            if (!game.canMove(obj)) {
                obj.posY += game.actionMap.tileH;
                obj.posX += game.actionMap.tileW;
            }
            if (!game.canMove(obj)) {
                obj.posX -= game.actionMap.tileW << 1;
            }
        }
        GameCanvas.mapObjects.addElement(obj);
        if (category == 0) {
            GameCanvas.followers.addElement(obj);
        }

        ScriptRunner.state = RUNNING;
        obj.sprite.mirrored = smoothMove;
        return obj;
    }

    private void removeObject(String name) {
        game.heroCollision = false;
        for (int i = 1; i < GameCanvas.mapObjects.size(); ++i) {
            Actor obj = (Actor) GameCanvas.mapObjects.elementAt(i);
            if (!obj.name.equals(name)) {
                continue;
            }
            obj.active = false;
            obj.state = 7;
            obj.state = 5;
            GameCanvas.mapObjects.removeElementAt(i);
            obj.active = false;
            for (int j = 1; j < GameCanvas.mapObjects.size(); ++j) {
                Actor other = (Actor) GameCanvas.mapObjects.elementAt(j);
                if (obj.spriteId == other.spriteId) {
                    return;
                }
            }
            GameCanvas.imageCache.remove(Actor.spriteRefs[obj.spriteId]);
            obj.reset();
            GameCanvas.imageCache.clear();
        }
    }

    private void openShop(String text) {
        GameCanvas.shopItems = null;
        GameCanvas.shopItems = new short[countArgs(text)][2];
        for (int i = 0; i < GameCanvas.shopItems.length; ++i) {
            GameCanvas.shopItems[i][0] = (short) getIntArg(text, i + 1);
            GameCanvas.shopItems[i][1] = 1;
        }
        DialogRenderer.createOverlay(320, 136, -2013265920);
        GameCanvas.gameState = 7;
    }

    private void giveItem(int itemId, int count, boolean announce) {
        ItemData.addItem((short) itemId, (short) count);
        if (announce) {
            showMessage(ItemData.getItemText(itemId), 1000, true, false, (byte) 0);
        }
    }

    private void setCameraPosition(int tileX, int tileY, int speed) {
        game.pendingDx = tileX;
        game.pendingDy = tileY;
        game.scrollSpeed = speed;
        GameCanvas.gameState = 23;
        ScriptRunner.state = LOADING;
    }

    private static int getObjectIndex(String name, int category) {
        Vector vector = GameCanvas.mapObjects;
        if (category == 0) {
            vector = GameCanvas.followers;
        }
        for (int i = 0; i < vector.size(); ++i) {
            if (name.equals(((Actor) vector.elementAt(i)).name)) {
                return i;
            }
        }
        return -1;
    }

    static Actor findObject(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < GameCanvas.mapObjects.size(); ++i) {
            if (((Actor) GameCanvas.mapObjects.elementAt(i)).name.equals(name)) {
                return (Actor) GameCanvas.mapObjects.elementAt(i);
            }
        }
        return null;
    }

    private void rebuildPartyList() {
        game.partySpriteIds = null;
        game.partySpriteIds = new int[GameCanvas.followers.size()];
        game.partyNames = null;
        game.partyNames = new String[GameCanvas.followers.size()];
        for (int i = 0; i < GameCanvas.followers.size(); ++i) {
            Actor o = (Actor) GameCanvas.followers.elementAt(i);
            game.partySpriteIds[i] = o.spriteId;
            game.partyNames[i] = o.name;
        }
    }

    private void setPartyMember(String name, boolean join, boolean keepPlace) {
        int i;
        if (join) {
            if ((i = getObjectIndex(name, 1)) < 0) {
                return;
            }
            Actor actor = (Actor) GameCanvas.mapObjects.elementAt(i);
            actor.state = 0;
            GameCanvas.followers.addElement(actor);
            GameCanvas.addFighter(name);
            GameCanvas.partyCount++;
        } else {
            if ((i = getObjectIndex(name, 0)) < 0) {
                return;
            }
            GameCanvas.followers.removeElementAt(i);
            int j = getObjectIndex(name, 1);
            ((Actor) GameCanvas.mapObjects.elementAt(j)).state = 2;
            ((Actor) GameCanvas.mapObjects.elementAt(j)).collidable = false;
            GameCanvas.removeFighter(name);
            GameCanvas.partyCount--;
        }
        rebuildPartyList();
        if (!keepPlace) {
            for (int k = 1; k < GameCanvas.followers.size(); ++k) {
                Actor actor = (Actor) GameCanvas.followers.elementAt(k);
                actor.posX = game.heroHistory[k << 2][0];
                actor.posY = game.heroHistory[k << 2][1];
                actor.direction = (byte) game.heroHistory[k << 2][2];
            }
        }
    }

    private void moveObjectToFront(int id) {
        int size = GameCanvas.followers.size();
        int[] orderedIds = new int[size];
        int rootId = 0;
        for (int i = 0; i < size; ++i) {
            Actor o = (Actor) GameCanvas.followers.elementAt(i);
            if (i == 0) {
                orderedIds[0] = rootId = o.spriteId;
            } else if (o.spriteId == id) {
                orderedIds[0] = o.spriteId;
                orderedIds[i] = rootId;
            } else {
                orderedIds[i] = o.spriteId;
            }
        }
        GameCanvas.followers.removeAllElements();
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < GameCanvas.mapObjects.size(); ++j) {
                Actor o = (Actor) GameCanvas.mapObjects.elementAt(j);
                if (orderedIds[i] == o.spriteId) {
                    GameCanvas.followers.addElement(o);
                }
            }
        }
        rebuildPartyList();
    }

    private void setExpressions(String text) {
        if (text != null) {
            ScriptRunner.expressions = new Vector();
            for (int i = 0; i < countArgs(text); ++i) {
                ScriptRunner.expressions.addElement(getToken(text, i + 1));
            }
        } else {
            ScriptRunner.expressions = null;
        }
    }

    private void startObjectEffect(String str) {
        ScriptRunner.effectTargets = new Vector();
        for (int i = 0; i < countArgs(str); ++i) {
            ScriptRunner.effectTargets.addElement(getToken(str, i + 1));
        }
        int spriteId = 0;
        switch (Integer.parseInt((String) ScriptRunner.effectTargets.elementAt(1))) {
            case 0:
            case 1:
                spriteId = 38;
                break;
            default:
                spriteId = Integer.parseInt((String) ScriptRunner.effectTargets.elementAt(1));
                break;
        }
        GameCanvas.objectEffect = new Actor(spriteId);
        GameCanvas.objectEffect.setAnimation(0);
    }

    private static void shake(int frames) {
        GameCanvas.setShake(frames);
    }

    private void startFlash(int color) {
        game.fadeColor = color;
        game.flashOffsetX = game.flashOffsetY = game.flashW = game.flashH = 0;
        GameCanvas.gameState = 24;
    }

    private void setFade(int color, int duration) {
        game.fadeColor = color;
        game.fadeCounter = duration;
    }

    private static void setMission(int index) {
        MissionTable.currentIndex = index;
    }

    private void showChoiceMenu(int idx, short quest, String yesScript, String noScript) {
        choiceScripts[0] = yesScript;
        choiceScripts[1] = noScript;
        switch (idx) {
            case 0: {
                GameCanvas.gameState = 6;
                DialogRenderer.createOverlay(320, 120, -2013265920);
                DialogRenderer.setState((byte) 110);
                questId = quest;
                return;
            }
            case 1: {
                GameCanvas.gameState = 6;
                DialogRenderer.createOverlay(320, 120, -2013265920);
                DialogRenderer.setState((byte) 111);
                questId = quest;
                return;
            }
        }
    }

    public final void selectChoice(int idx) {
        loadScript(choiceScripts[idx]);
    }

    // 对话框关闭后把控制交回地图, 脚本接着执行
    final void resume() {
        GameCanvas.gameState = 18;
        state = scriptPointer < scriptLines.size() ? RUNNING : EXECUTE_COMPLETE;
    }

    private void showTitle(String str) {
        GameCanvas.messageLines = GameCanvas.wrapText(str, 280);
        GameCanvas.messageBox = new TextBox(GameCanvas.messageLines, 8, (240 - GameCanvas.messageLines.length * 17) / 2, GameCanvas.messageLines.length, 1, GameCanvas.viewWidth - 32);
        game.fadeIn = true;
        GameCanvas.messageBox.showCursor = true;
        GameCanvas.gameState = 12;
    }

    private static void addGold(int amount) {
        ItemData.addGold(amount);
    }

    private static void raiseSkillLevel(String actorName, int skillId, int level) {
        for (int i = 0; i < GameCanvas.activeFighters.length; ++i) {
            if (GameCanvas.activeFighters[i] != null && GameCanvas.activeFighters[i].name.equals(actorName)) {
                for (int j = 0; j < GameCanvas.activeFighters[i].skills.length; ++j) {
                    if (GameCanvas.activeFighters[i].skills[j][0] == skillId && GameCanvas.activeFighters[i].skills[j][1] < level) {
                        GameCanvas.activeFighters[i].skills[j][1] = (short) level;
                    }
                }
            }
        }
    }

    private static void unlockSkills(String name, int count) {
        for (int i = 0; i < GameCanvas.activeFighters.length; ++i) {
            if (GameCanvas.activeFighters[i] != null && GameCanvas.activeFighters[i].name.equals(name)) {
                GameCanvas.activeFighters[i].unlockSkills(count);
            }
        }
    }

    private static void setAllObjectsEnabled(boolean enable) {
        for (int i = 0; i < GameCanvas.followers.size(); ++i) {
            Actor obj = (Actor) GameCanvas.followers.elementAt(i);
            if (obj != null) {
                obj.active = enable;
            }
        }
    }

    private static void raiseLevel(String actorName, int level) {
        for (int i = 0; i < GameCanvas.activeFighters.length; ++i) {
            if (GameCanvas.activeFighters[i] != null) {
                int targetLevel = level > 0 ? level : GameCanvas.activeFighters[0].stats[17];
                int diff = targetLevel - GameCanvas.activeFighters[i].stats[17];
                if (GameCanvas.activeFighters[i].name.equals(actorName)) {
                    for (int j = 0; j < diff; ++j) {
                        GameCanvas.activeFighters[i].levelUp();
                    }
                }
            }
        }
    }

    private static void setEquipment(String actorName, int slot0, int slot1, int slot2, int slot3) {
        for (int i = 0; i < GameCanvas.activeFighters.length; ++i) {
            if (GameCanvas.activeFighters[i] != null && GameCanvas.activeFighters[i].name.equals(actorName)) {
                GameCanvas.activeFighters[i].equipment[0] = (short) slot0;
                GameCanvas.activeFighters[i].equipment[1] = (short) slot1;
                GameCanvas.activeFighters[i].equipment[2] = (short) slot2;
                GameCanvas.activeFighters[i].equipment[3] = (short) slot3;
            }
        }
    }

    private void openInn(int cost, String yesScript, String noScript) {
        GameCanvas.restCost = cost;
        choiceScripts[0] = yesScript;
        choiceScripts[1] = noScript;
        DialogRenderer.createOverlay(320, 120, -2013265920);
        GameCanvas.gameState = 8;
    }

    private static void setSoftKeysShown(boolean shown) {
        GameCanvas.showSoftKeys = shown;
    }

    private static void setPauseFlag(boolean paused) {
        GameCanvas.actionArmed = paused;
    }

}
