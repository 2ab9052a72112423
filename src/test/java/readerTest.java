/*
 * Runs the reader program in a child JVM, feeding text on standard input and timestamping each
 * line of standard output, so tests can check the printed messages, the exit status and how long
 * playback took. Timing checks compare the gap between two printed lines with a multiple of one
 * clip's length. Load failures come from an empty ALSA config or from a classpath copy that lacks
 * the dictionary or a clip. Private helpers of reader are then called through reflection, with its
 * dict field replaced so search and pronunciation can be checked directly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* The program's jobs, each through reader started in a child JVM with the sound-card
    stand-in, then the rules that they rest on
*/
class readerTest
{
  /**
   * Holds reader.class and the phonemes folder; it serves as the child's classpath and as the
   * source clipMillis measures.
   */
  static final String CLASSES = Path.of("target", "classes").toAbsolutePath().toString();
  /**
   * Handed to the child through ALSA_CONFIG_PATH, the variable ALSA reads its configuration path
   * from.
   */
  static final String ASOUND = Path.of("stubs", "asound.conf").toAbsolutePath().toString();

  record Run(List<String> lines, List<Long> nanos, int exit)
  {
    long millisBetween(String from, String to)
    {
      // Uses the first occurrence of each line, e.g. 5,000,000,000 ns minus 1,000,000,000 ns gives
      // 4000 ms.
      return (nanos.get(lines.indexOf(to)) - nanos.get(lines.indexOf(from))) / 1000000;
    }
  }

  static Run run(String input, String alsaConfig, String classpath) throws Exception
  {
    ProcessBuilder builder = new ProcessBuilder(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classpath, "reader");
    builder.environment().put("ALSA_CONFIG_PATH", alsaConfig);
    // Only stdout is captured; stderr goes to the test's own console.
    builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    Process process = builder.start();
    process.getOutputStream().write(input.getBytes());
    // Closing stdin gives the child end of input, so its reading loop can finish.
    process.getOutputStream().close();
    List<String> lines = new ArrayList<>();
    List<Long> nanos = new ArrayList<>();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // The time is taken in the loop update, after each line is added, so nanos.get(i) pairs with
    // lines.get(i); the loop ends when the child closes stdout.
    for (String line; (line = out.readLine()) != null; nanos.add(System.nanoTime()))
    {
      lines.add(line);
    }
    // Called after stdout is drained, so the child never blocks on a full output pipe.
    return new Run(lines, nanos, process.waitFor());
  }

  static Run run(String input) throws Exception
  {
    return run(input, ASOUND, CLASSES);
  }

  // The placeholder clips are all one length.
  static long clipMillis() throws Exception
  {
    AudioFileFormat pause = AudioSystem.getAudioFileFormat(new File(CLASSES, "phonemes/001.wav"));
    // Frames over frames per second, e.g. 4410 frames at 44100 Hz gives 100 ms.
    return (long) (pause.getFrameLength() * 1000 / pause.getFormat().getFrameRate());
  }

  @Test
  void startPrintsBannerAndLoads() throws Exception
  {
    Run run = run("");
    // The first ten lines are the fixed credits and loading progress, even with empty input.
    assertEquals(List.of("Text Reader (text to speech)", "Version 1.0",
      "Created by Sam Carter (sam.carter@mail.example)", "Phonemes provided by the Otago Speech Corpus",
      "Pronunciation dictionary provided by Carnegie Mellon University", "Loading phoneme files ..",
      "Done loading phoneme files.", "Loading pronunciation dictionary ..", "Still loading ..",
      "Done loading."), run.lines().subList(0, 10));
  }

  @Test
  void wordsInAnyCaseAndTrimmedAreFoundAndEachPhonemePlaysToItsEnd() throws Exception
  {
    // HH AH0 L OW1, W ER1 L D, EY1 Z: A'S is found only in the sorted dictionary
    Run run = run("HeLLo (world) a's\n");
    // Done reading follows Done loading directly, so none of the three words printed a not-found
    // message.
    assertEquals(List.of("Done loading.", "Done reading."), run.lines().subList(9, 11));
    // Ten clips: four for HELLO, four for WORLD and two for A'S.
    assertTrue(run.millisBetween("Done loading.", "Done reading.") >= 10 * clipMillis());
  }

  @Test
  void punctuationAlonePlaysItsPausesEachToItsEnd() throws Exception
  {
    // Two pauses each. A clip that sayWord has just opened may turn active before the poll even
    // when its length is not waited out; the pause clip, opened at load time, does not.
    Run run = run(": ; ! ?\n");
    assertTrue(run.millisBetween("Done loading.", "Done reading.") >= 8 * clipMillis());
  }

  @Test
  void unknownWordIsReportedAndPlayedAsHumming() throws Exception
  {
    Run run = run("Xyzzyq\n");
    // The word is reported upper-cased, as the eleventh line.
    assertEquals("'XYZZYQ' not found in dictionary", run.lines().get(10));
    assertTrue(run.millisBetween("Done loading.", "Done reading.") >= 4 * clipMillis());
  }

  @Test
  void endOfInputEndsWithDoneReadingAndStatus0() throws Exception
  {
    // Blank lines print nothing, and the last word is read though it has no trailing newline.
    Run run = run("\n\nqqqz");
    assertEquals(List.of("'QQQZ' not found in dictionary", "Done reading."), run.lines().subList(10, 12));
    assertEquals(0, run.exit());
  }

  @Test
  void loadFailuresPrintErrorAndExit1(@TempDir Path dir) throws Exception
  {
    // An empty ALSA config makes phoneme loading fail, reported as the seventh line.
    Path empty = Files.createFile(dir.resolve("empty.conf"));
    Run run = run("", empty.toString(), CLASSES);
    assertEquals("ERROR - Could not load phoneme files", run.lines().get(6));
    assertEquals(1, run.exit());

    // the classes and clips without the dictionary
    Path clips = Files.createDirectories(dir.resolve("classes/phonemes"));
    // Only reader.class and the clips are copied, so the dictionary error follows the Loading
    // pronunciation dictionary line.
    Files.copy(Path.of(CLASSES, "reader.class"), dir.resolve("classes/reader.class"));
    for (File clip : new File(CLASSES, "phonemes").listFiles())
    {
      Files.copy(clip.toPath(), clips.resolve(clip.getName()));
    }
    run = run("", ASOUND, dir.resolve("classes").toString());
    assertEquals("ERROR - Could not load Pronunciation Dictionary", run.lines().get(7));
    assertEquals(1, run.exit());

    // Removing one clip is enough to fail phoneme loading again.
    Files.delete(clips.resolve("392.wav"));
    run = run("", ASOUND, dir.resolve("classes").toString());
    assertEquals("ERROR - Could not load phoneme files", run.lines().get(6));
    assertEquals(1, run.exit());
  }

  // reader's own private static methods, none of them overloaded
  static Object call(String name, Object... args) throws Exception
  {
    for (Method method : reader.class.getDeclaredMethods())
    {
      if (method.getName().equals(name))
      {
        // getDeclaredMethods includes private ones; invoke gets a null target because they are
        // static.
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void setDictionary(String [] words, String [] pronunciations) throws Exception
  {
    // 'H'-'A' is 7, the bucket index every findWord call below passes; all other buckets are left
    // empty.
    String [][][] dict = new String [27][2][0];
    dict['H'-'A'] = new String [][] {words, pronunciations};
    Field field = reader.class.getDeclaredField("dict");
    field.setAccessible(true);
    field.set(null, dict);
  }

  @Test
  void phonemeAndStressPickTheClip() throws Exception
  {
    String [] phonemes = {"AA", "AA0", "AH1", "HH", "N2", "T", "ZH2"};
    // Each pair is {clip, stress}: AH1 gives {3, 1}, ZH2 gives {39, 2}, and a phoneme without a
    // digit gets stress 0.
    byte [][] clips = {{1, 0}, {1, 0}, {3, 1}, {16, 0}, {23, 2}, {31, 0}, {39, 2}};
    for (int i=0; i<phonemes.length; i++)
    {
      assertArrayEquals(clips[i], (byte []) call("phonemeMarker",
        call("encodePhoneme", phonemes[i])), phonemes[i]);
    }
    // The pause character maps to clip 0 with no stress.
    assertArrayEquals(new byte [] {0, 0}, (byte []) call("phonemeMarker", '\0'));
  }

  @Test
  void binarySearchFindsEveryEntryAndNoOther() throws Exception
  {
    String [] words = {"HA", "HE", "HELLO", "HI", "HO"};
    setDictionary(words, new String [5]);
    for (int i=0; i<words.length; i++)
    {
      assertEquals(i, call("findWord", words[i], 7, 0, 5));
    }
    for (String absent : new String [] {"H", "HB", "HELL", "HELLOS", "HZ"})
    {
      // Prefixes, extensions and neighbours of stored words must all miss.
      assertEquals(-1, call("findWord", absent, 7, 0, 5), absent);
    }
  }

  @Test
  void punctuationIsTrimmedAndCountedAsPauses() throws Exception
  {
    setDictionary(new String [] {"HELLO", "HI"}, new String [] {"a", "b"});
    assertEquals("a\0", call("pronounceWord", "hello,"));
    // Leading marks are stripped with no pause; the trailing marks give three.
    assertEquals("b\0\0\0", call("pronounceWord", "'(Hi.),\""));
    // Each of these five marks counts as two pauses.
    assertEquals("\0".repeat(10), call("pronounceWord", ".:;!?"));
    // Dashes are dropped and add no pause.
    assertEquals("", call("pronounceWord", "--"));
  }
}
