import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

public class reader extends Thread
{
  private static String VERSION = "1.0";

  private static String PATH_PHONEMES = reader.class.getResource("phonemes/").toString();
  private static String PATH_DICT = "dictionary/dict";

  private static Clip [][] phonemeWAV = new Clip [40][3];
  private static AudioInputStream [][] stream = new AudioInputStream [40][3];

  private static int phonemeType;
  private static int phonemeStress;

  private static BufferedReader dictin;
	private static long DICT_WORDS;
	private static String [][][] dict;

	private static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
  private static String buffer;
  private static StringTokenizer words;



  /* main
      loads the phoneme audio files,
      loads the pronunciation dictionary,
      starts processing words from standard input
  */
  public static void main (String [] args)
  {
    System.out.println("Text Reader (text to speech)");
    System.out.println("Version " + VERSION);
    System.out.println("Created by Sam Carter (sam.carter@mail.example)");
    System.out.println("Phonemes provided by the Otago Speech Corpus");
    System.out.println("Pronunciation dictionary provided by Carnegie Mellon University");

    /* load phoneme audio files
        file names are the two-digit phoneme index followed by the stress
          level plus one
        only the first clip is opened here, the others are opened when
          first needed
    */

    try
    {
      System.out.println("Loading phoneme files ..");
      URL url = new URL(PATH_PHONEMES + "001.wav");

      stream[0][0] = AudioSystem.getAudioInputStream(url);

      phonemeWAV[0][0] = (Clip) AudioSystem.getLine(
        new DataLine.Info(Clip.class, stream[0][0].getFormat()));

      phonemeWAV[0][0].open(stream[0][0]);

      for (int i=1; i<40; i++)
      {
        for (int j=0; j<3; j++)
        {
          // Indexes below 10 get a leading zero, so i=5, j=1 gives "052.wav" and i=12, j=0 gives
          // "121.wav".
          if (i<10)
          {
            url = new URL(PATH_PHONEMES + "0" + i + (j+1) + ".wav");
          }
          else
          {
            url = new URL(PATH_PHONEMES + "" + i + (j+1) + ".wav");
          }
          stream[i][j] = AudioSystem.getAudioInputStream(url);

          phonemeWAV[i][j] = (Clip) AudioSystem.getLine(
            new DataLine.Info(Clip.class, stream[i][j].getFormat()));
        }
      }
      System.out.println("Done loading phoneme files.");
    }
    catch (Exception e)
    {
      System.out.println("ERROR - Could not load phoneme files");
      // Playback cannot work without the clips, so any load failure ends the program.
      System.exit(1);
    }


    /* the dictionary is read twice: first to size one array of words and
        one of pronunciations for each run of lines sharing a first
        character, then to fill them
    */

    try
    {
      dictin = new BufferedReader(new InputStreamReader(
        reader.class.getResourceAsStream(PATH_DICT)));

      System.out.println("Loading pronunciation dictionary ..");

			DICT_WORDS = 0;

      dict = new String [27][2][0];

			int letterIndex = 0, wordCount = 0;
			// Starting at 'A' stops the first 'A' line from closing an empty run, so the 'A' words
			// land in slot 0.
			char prevLetter = 'A';

			while ((buffer = dictin.readLine()) != null)
			{
        // Each change of first character closes the run just counted and moves to the next slot.
        // This pass and the second pass must split runs the same way, or the indexes in the second
        // pass fall outside the sized arrays.
        if (buffer.charAt(0) != prevLetter)
        {
          // This keeps a running total of all dictionary lines across runs.
          DICT_WORDS += wordCount;

          dict[letterIndex][0] = new String [wordCount];
          dict[letterIndex][1] = new String [wordCount];

          wordCount = 0;
          letterIndex++;
        }
				prevLetter = buffer.charAt(0);
				wordCount++;
			}

      DICT_WORDS += wordCount;

      dict[letterIndex][0] = new String [wordCount];
      dict[letterIndex][1] = new String [wordCount];

      dictin.close();

      dictin = new BufferedReader(new InputStreamReader(
        reader.class.getResourceAsStream(PATH_DICT)));

      System.out.println("Still loading ..");

      letterIndex = 0;
      prevLetter = 'A';
      wordCount = 0;

			while ((buffer = dictin.readLine()) != null)
			{
        if (buffer.charAt(0) != prevLetter)
        {
          letterIndex++;
          wordCount = 0;
        }
        words = new StringTokenizer(buffer);

        dict[letterIndex][0][wordCount] = words.nextToken();
        dict[letterIndex][1][wordCount] = "";

        while (words.hasMoreTokens())
        {
          // The phonemes are concatenated one character each, so the pronunciation can later be
          // walked character by character.
          dict[letterIndex][1][wordCount] += encodePhoneme(words.nextToken());
        }

        prevLetter = buffer.charAt(0);
        wordCount++;
      }

      dictin.close();
      System.out.println("Done loading.");
    }
    catch (Exception e)
    {
      System.out.println("ERROR - Could not load Pronunciation Dictionary");
      System.exit(1);
    }


    /* read each word from standard input, get its pronunciation, and say it
    */

    try
    {
			while ((buffer = stdin.readLine()) != null)
			{
        words = new StringTokenizer(buffer);

        while (words.hasMoreTokens())
        {
          sayWord(pronounceWord(words.nextToken()));
        }
      }
    }
    catch (IOException e)
    {
      System.out.println("ERROR - Problem with Input Stream");
      System.exit(1);
    }

    System.out.println("Done reading.");
    System.exit(0);
  }


  /* sayWord
      opens phoneme clips and stores them in preparation for playback,
        then outputs each phoneme sound to the system sound line
  */

  private static void sayWord (String phonemes)
  {
    // There is one [index, stress] pair for each encoded character in the word.
    byte [][] markers = new byte [phonemes.length()][2];
    try
    {
      for (int i=0; i<phonemes.length(); i++)
      {
        markers[i] = phonemeMarker(phonemes.charAt(i));

        // Clips stay open after use, so each audio stream is opened into its clip only once. All
        // clips for the word are opened before any playback starts.
        if (!phonemeWAV[markers[i][0]][markers[i][1]].isOpen())
        {
          phonemeWAV[markers[i][0]][markers[i][1]].
            open(stream[markers[i][0]][markers[i][1]]);
        }
      }
      for (int i=0; i<phonemes.length(); i++)
      {
        phonemeType = markers[i][0];
        phonemeStress = markers[i][1];

        // A clip that played earlier is left at its end, so it has to be rewound before it can
        // replay.
        phonemeWAV[phonemeType][phonemeStress].setFramePosition(0);
        phonemeWAV[phonemeType][phonemeStress].start();
        // A clip turns active only once its own thread starts writing, a little after start()
        // returns, so the clip's length is waited out before the poll.
        Thread.sleep(phonemeWAV[phonemeType][phonemeStress].getMicrosecondLength() / 1000);

        while (phonemeWAV[phonemeType][phonemeStress].isActive())
        {
          Thread.sleep(99);
          /* brief pause to limit checking for completed playback of clip
          */
        }
        phonemeWAV[phonemeType][phonemeStress].stop();
      }
    }
    catch (Exception e)
    {
      System.out.println("ERROR - Could not say word");
      System.exit(0);
    }
  }


  /* pronounceWord
      looks up a given word in pronunciation dictionary
        the word is upper-cased before the search
      returns encoded pronunciation phonemes, including stress numbers
        phonemes and stress numbers are encoded into a single character
        encoding prevents having to break up strings into phonemes later on
      trailing punctuation adds '\0' pause characters
      words not in the dictionary are pronounced as "HH M M M"
  */

  private static String pronounceWord (String input)
  {
    String word = input.trim().toUpperCase(), padding = "";
    int padCount = 0;

    /* trim trailing junk from words, counting pauses for punctuation
    */

    while (word.length()>0 &&
      (word.charAt(word.length()-1)<'A' || word.charAt(word.length()-1)>'Z'))
    {
      switch (word.charAt(word.length()-1))
      {
        case ',':
        padCount++;
        break;

        case '.':
        case ':':
        case ';':
        case '!':
        case '?':
        padCount += 2;
        break;

      }
      word = word.substring(0, word.length()-1);
    }

    for (int i=0; i<padCount; i++)
    {
      padding += '\0';
    }

    /* trim leading junk from words, in case there's any
    */

    if (word.length() > 0)
    {
      // This loop always ends before the word is empty, because trailing trimming left an A-Z
      // letter at the end.
      while (word.charAt(0)<'A' || word.charAt(0)>'Z')
      {
        word = word.substring(1);
      }

      // The first letter picks the slot, so 'A' is 0. This only works if the dictionary holds
      // exactly one run of lines per letter, starting at 'A', in alphabetical order.
      int letterIndex = word.charAt(0)-65;

      /*this gives us the index of this word's first letter, and thus the
          dimension of the dict array to search through
      */

      int wordIndex = findWord(word, letterIndex, 0, dict[letterIndex][0].length);

      if (wordIndex >= 0)
      {
        return dict[letterIndex][1][wordIndex] + padding;
      }

      System.out.println("'" + word + "' not found in dictionary");

      return encodePhoneme("HH") + "" + encodePhoneme("M") + "" +
        encodePhoneme("M") + "" + encodePhoneme("M") + padding;
    }
    else return padding;
  }


  /* findWord
      recursively searches the array for a match, using the binary search method
  */

	private static int findWord (String word, int letterIndex, int i1, int i2)
	{
		// The search range is [i1, i2), with i2 exclusive. The entries must be sorted by
		// String.compareTo. Once the midpoint equals i1 and still does not match, the range holds
		// a single entry and the search stops.
		int i = (i1+i2)/2;

		int comparison = word.compareTo(dict[letterIndex][0][i]);

		if (comparison > 0)
    			if (i != i1) return findWord (word, letterIndex, i, i2);
    			else return -1;
        /* the word was not found */
		else if (comparison < 0)
    			if (i != i1) return findWord (word, letterIndex, i1, i);
    			else return -1;
        /* the word was not found */
  		else return i;
        /* the word was found */
	}


  /* encodePhoneme
      encodes a CMU phoneme, with an optional trailing stress digit, into a
        single character: stress level * 100 + phoneme index
        the phoneme index is used as the index in the clip array phonemeWAV[x]

      phonemeWAV[x][0] = unstressed
      phonemeWAV[x][1] = stress level 1
      phonemeWAV[x][2] = stress level 2
  */

  private static char encodePhoneme (String phoneme)
  {
    int stress;

    char p = phoneme.charAt(phoneme.length()-1);

    // Only a trailing '0', '1' or '2' is read as stress and stripped. Any other last character,
    // including a higher digit, is kept as part of the phoneme name with stress 0.
    if (p-48<0 || p-48>2) stress = 0;
    else
    {
      stress = p-48;
      phoneme = phoneme.substring(0, phoneme.length()-1);
    }

    switch (stress)
    {
      case (0):
      stress = 0;
      break;

      case (1):
      stress = 100;
      break;

      case (2):
      stress = 200;
      break;

      default:
      stress = 0;      
      break;
    }

    // Grouping by first letter only cuts down the number of string comparisons. The indexes must
    // stay aligned with the clip file numbers.
    if (phoneme.charAt(0)<'E')
    {
         if (phoneme.equals("AA")) stress += 1;
    else if (phoneme.equals("AE")) stress += 2;
    else if (phoneme.equals("AH")) stress += 3;
    else if (phoneme.equals("AO")) stress += 4;
    else if (phoneme.equals("AW")) stress += 5;
    else if (phoneme.equals("AY")) stress += 6;
    else if (phoneme.equals("B")) stress += 7;
    else if (phoneme.equals("CH")) stress += 8;
    else if (phoneme.equals("D")) stress += 9;
    else if (phoneme.equals("DH")) stress += 10;
    } else if (phoneme.charAt(0)<'L')
    {
         if (phoneme.equals("EH")) stress += 11;
    else if (phoneme.equals("ER")) stress += 12;
    else if (phoneme.equals("EY")) stress += 13;
    else if (phoneme.equals("F")) stress += 14;
    else if (phoneme.equals("G")) stress += 15;
    else if (phoneme.equals("HH")) stress += 16;
    else if (phoneme.equals("IH")) stress += 17;
    else if (phoneme.equals("IY")) stress += 18;
    else if (phoneme.equals("JH")) stress += 19;
    else if (phoneme.equals("K")) stress += 20;
    } else if (phoneme.charAt(0)<'T')
    {
         if (phoneme.equals("L")) stress += 21;
    else if (phoneme.equals("M")) stress += 22;
    else if (phoneme.equals("N")) stress += 23;
    else if (phoneme.equals("NG")) stress += 24;
    else if (phoneme.equals("OW")) stress += 25;
    else if (phoneme.equals("OY")) stress += 26;
    else if (phoneme.equals("P")) stress += 27;
    else if (phoneme.equals("R")) stress += 28;
    else if (phoneme.equals("S")) stress += 29;
    else if (phoneme.equals("SH")) stress += 30;
    } else
    {
         if (phoneme.equals("T")) stress += 31;
    else if (phoneme.equals("TH")) stress += 32;
    else if (phoneme.equals("UH")) stress += 33;
    else if (phoneme.equals("UW")) stress += 34;
    else if (phoneme.equals("V")) stress += 35;
    else if (phoneme.equals("W")) stress += 36;
    else if (phoneme.equals("Y")) stress += 37;
    else if (phoneme.equals("Z")) stress += 38;
    else if (phoneme.equals("ZH")) stress += 39;
    else
    {
    System.out.println("ERROR - Could not encode CMU phoneme '" + phoneme + "'");
    System.exit(0);
  }
  }
  // The returned character is stress * 100 + phoneme index, so "AH1" becomes 103 and "ZH2" becomes
  // 239. Index 0 is never produced here; it is left for the '\0' pause that pronounceWord appends.
  return (char) stress;
  }


  /* phonemeMarker
      splits an encoded character into the phoneme index and the stress level
      this is used for easier indexing of the phonemeWAV array
  */

  private static byte [] phonemeMarker (char c)
  {
    byte [] marker = new byte [2];

    // This reverses encodePhoneme, so 103 splits into index 3 and stress 1. '\0' becomes index 0,
    // stress 0, the only clip loaded for index 0.
    if (c >= 200)
    {
      marker[1] = 2;
      c -= 200;
    }
    else if (c >= 100)
    {
      marker[1] = 1;
      c -= 100;
    }
    else
    {
      marker[1] = 0;
    }

    marker[0] = (byte)c;
    return marker;
  }
}
