/*
 * Applies the configuration form with llang=fr and then llang=en, checking that the pages and the
 * search messages switch language and that initLang.txt records the current choice.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The language chosen on the configuration page. */
class LanguageTest {

  @Test
  void chosenLanguageTurnsTheMessagesAndIsSaved() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      // The form keeps the current port and ends in llang= so that each call only appends its
      // language code.
      String apply = "/?pg=config&inMenu_0=yes&inMenu_1=yes&inMenu_2=yes&del=-1&defaultwhat=0&proxydetect=manual"
          + "&proxy=&noproxy=&nres=10&newhost=&serverport=" + d.port + "&llang=";
      String french = d.get(apply + "fr");
      assertTrue(french.contains("Configuration du repartiteur") && french.contains("checked  name=llang value=fr"), french);
      assertTrue(d.get("/?pg=q&what=0&q=alpha").contains("pas encore d'index"));
      assertTrue(d.file("initLang.txt").contains("current language = fr"));
      assertTrue(d.get(apply + "en").contains("Configuration of the dispatcher"));
      assertTrue(d.file("initLang.txt").contains("current language = en"));
    }
  }
}
