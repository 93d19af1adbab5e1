/*
 * Checks that a play list saved through PlayList reads back with its names, indices and paths,
 * that a missing list yields null, and that reading stops at a malformed line; it also checks
 * AudioUtil's duration text and progress percentages, using the app, music and song members from
 * AppTest.
 */
package com.privedor.simplemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RulesTest extends AppTest {

    @Test
    public void playListFilesKeepIndexAndPathAndStopAtABadLine() throws Exception {
        List<Row> rows = new ArrayList<>();
        // A single @ inside a name must come back unchanged, since stored lines separate fields
        // with @@.
        for (String name : new String[] {"a@home.mp3", "b.mp3"}) {
            Row row = new Row();
            row.setRuta(song(music, name));
            rows.add(row);
        }
        PlayList.SalvaListaReproduccion(rows, "list", app);
        List<Row> read = PlayList.CargaListaReproduccion("list", app);
        assertEquals(2, read.size());
        assertEquals("a@home.mp3", read.get(0).getNombre());
        assertEquals(1, read.get(1).getIndice());
        assertEquals("b.mp3", read.get(1).getNombre());
        assertEquals(rows.get(1).getRuta(), read.get(1).getRuta());
        assertNull(PlayList.CargaListaReproduccion("missing", app));
        try (FileOutputStream out = app.openFileOutput("bad", 0)) {
            // "broken" has no @@ separator, so the third line is never reached and only one row is
            // returned.
            out.write("0@@/m/a.mp3\nbroken\n2@@/m/c.mp3\n".getBytes("UTF-8"));
        }
        read = PlayList.CargaListaReproduccion("bad", app);
        assertEquals(1, read.size());
        assertEquals("/m/a.mp3", read.get(0).getRuta());
    }

    @Test
    public void audioUtilFormatsDurationsAndProgress() throws Exception {
        assertEquals("01:05", AudioUtil.FormatDuration(65000));
        assertEquals("12:00", AudioUtil.FormatDuration(720000));
        assertEquals("00:20", AudioUtil.GetDuration(song(music, "a.mp3")));
        // Unreadable or absent files give "0:00", a shorter form than a real duration.
        assertEquals("0:00", AudioUtil.GetDuration(song(music, "a.ogg")));
        assertEquals("0:00", AudioUtil.GetDuration(music + "/unknown.mp3"));
        // 30500 of 120000 is about 25.4 percent, reported as 25.
        assertEquals(25, AudioUtil.getProgressPercentage(30500, 120000));
        assertEquals(0, AudioUtil.getProgressPercentage(0, 500));
    }
}
