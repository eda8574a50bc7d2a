package zallevia.mm;

import org.meteoroid.core.MeteoroidActivity;

public class AppActivity extends MeteoroidActivity {}
