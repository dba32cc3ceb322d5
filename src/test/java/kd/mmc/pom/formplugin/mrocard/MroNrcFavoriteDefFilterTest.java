/*
 * Tests the favourites form plugin for non-routine cards by running JSON scripts that seed users,
 * manufacturing persons, industries and cards, and then checking the output lines they produce.
 * Every run splices the shared DATA fragment with a user id and a step list, so each test starts
 * from the same stored cards. Expected lines show three list filters: cards the user favours,
 * cards whose tree rows carry the user's enabled industry, and a default list of cards that have
 * any favourer. The remove-favourite test also reloads cards from the store to check the saved
 * favourer lists.
 */
package kd.mmc.pom.formplugin.mrocard;

import static kd.mmc.pom.formplugin.Scripts.assertLines;
import static kd.mmc.pom.formplugin.Scripts.assertNone;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.runner.Host;
import kd.mmc.pom.formplugin.Scripts;

public class MroNrcFavoriteDefFilterTest {
    /** User 11 is in industry 61 (enabled), user 12 in 62 (disabled), user 13 has no person; card 4 has no favourer. */
    private static final String DATA = """
        "types": {"mpdm_manuperson": {"user": "user", "professiona": "long", "enable": "text"}, "bos_user": {"number": "text", "name": "text"},
                  "mpdm_professiona": {"name": "text"}},
        "data": {
          "bos_user": [{"id": 11, "number": "U11", "name": "张三"}, {"id": 12, "number": "U12", "name": "李四"}, {"id": 13, "number": "U13", "name": "王五"}],
          "mpdm_manuperson": [{"id": 71, "user": 11, "professiona": 61, "enable": "1"}, {"id": 72, "user": 12, "professiona": 62, "enable": "0"}],
          "mpdm_professiona": [{"id": 61, "name": "结构"}, {"id": 62, "name": "航电"}],
          "pom_mronrc": [{"id": 1, "mulfavorer": [11, 12], "treeentryentity": [{"maintrade": 61}, {"maintrade": 61}]},
                         {"id": 2, "mulfavorer": [12], "treeentryentity": [{"maintrade": 61}]},
                         {"id": 3, "mulfavorer": [11], "treeentryentity": [{"maintrade": 62}]}, {"id": 4, "treeentryentity": [{"maintrade": 61}]}]
        },
        "form": "pom_mronrc_favorite",
        "plugins": ["kd.mmc.pom.formplugin.mrocard.MroNrcFavoriteDefFilter"],
        """;

    /**
     * DATA ends with a trailing comma, which is what lets the user and steps keys be appended
     * before the closing brace; steps is a comma-separated list of step objects, or empty for
     * none.
     */
    private static List<String> run(int user, String steps) {
        return Scripts.run("{" + DATA + "\"user\": " + user + ", \"steps\": [" + steps + "]}");
    }

    @Test
    public void mroNrcFavoriteDefFilter1_threeListsFiltered() {
        // Card 1 has two tree rows with industry 61 but appears once in the industry list; card 4
        // has no favourer, so it is missing from the default list.
        assertLines(run(11, ""), "filter mylist: id in (1,3)", "filter industrylist: id in (1,2)", "filter defaultlist: id in (1,2,3)");
        // User 12's person record points at industry 62, which is disabled, so the industry filter
        // is an empty id list rather than card 3.
        assertLines(run(12, ""), "filter mylist: id in (1,2)", "filter industrylist: id in ()", "filter defaultlist: id in (1,2,3)");
    }

    @Test
    public void mroNrcFavoriteDefFilter2_industryTabNeedsActiveIndustry() {
        // Selecting the industry tab raises the permission tip for a disabled industry (user 12)
        // and for a user with no person record (user 13), but not for user 11.
        assertNone(run(11, "{\"tab\": \"industryap\"}"), "tip:");
        assertLines(run(12, "{\"tab\": \"industryap\"}"), "tip: 当前人员无行业收藏夹查看权限。");
        assertLines(run(13, "{\"tab\": \"industryap\"}"), "tip: 当前人员无行业收藏夹查看权限。");
    }

    @Test
    public void mroNrcFavoriteDefFilter3_industryText() {
        // The industry text is set once on open and again after the refresh operation finishes.
        assertLines(run(11, "{\"op\": \"refresh\"}"), "set protxtind 结构", "op refresh done", "set protxtind 结构");
        assertLines(run(12, ""), "set protxtind 无人员制造属性维护行业信息");
    }

    @Test
    public void mroNrcFavoriteDefFilter4_hyperlinkOpensCard() {
        // The select rows are card ids, and the hyperlink row indexes into them: row 1 of [1, 2]
        // opens card 2, and row 0 of [3] in billlistap opens card 3.
        assertLines(run(11, """
                {"select": "industrylist", "rows": [1, 2]}, {"hyperlink": "billno", "entry": "industrylist", "row": 1},
                {"select": "billlistap", "rows": [3]}, {"hyperlink": "billno", "row": 0}
                """), "show pom_mronrc pk=2 {}", "show pom_mronrc pk=3 {}");
    }

    @Test
    public void mroNrcFavoriteDefFilter5_removeFavourites() {
        List<String> out = run(11, """
                {"op": "deletefavor"}, {"select": "mylist", "rows": [1, 3]}, {"op": "deletefavor"}, {"op": "refresh"}
                """);
        // The first deletefavor has no selection and only tips. The second removes user 11 from
        // cards 1 and 3 and saves both. The refresh then leaves mylist empty, keeps the industry
        // list, and drops card 3 from the default list because it has no favourer left.
        assertLines(out, "tip: 请先勾选非例行工卡。", "saved pom_mronrc 1", "saved pom_mronrc 3", "success: 取消收藏成功。",
                "filter mylist: id in ()", "filter industrylist: id in (1,2)", "filter defaultlist: id in (1,2)", "op refresh done");
        assertEquals("[12]", Host.show(Host.store().load("pom_mronrc", 1L).get("mulfavorer")));
        assertEquals("[]", Host.show(Host.store().load("pom_mronrc", 3L).get("mulfavorer")));
    }

    @Test
    public void mroNrcFavoriteDefFilter6_returnOneCard() {
        assertLines(run(11, """
                {"op": "returndata"}, {"select": "mylist", "rows": [1, 3]}, {"op": "returndata"},
                {"select": "mylist", "rows": [3]}, {"op": "returndata"}
                """),
                "visible returndata false", "tip: 未选择数据", "tip: 不支持批量返回数据，请重新选择数据", "return 3", "close");
        // When the form is opened with a pom_mronrc parent, the returndata button is not hidden.
        assertNone(Scripts.run("{" + DATA + "\"parent\": {\"form\": \"pom_mronrc\"}}"), "visible returndata");
    }
}
