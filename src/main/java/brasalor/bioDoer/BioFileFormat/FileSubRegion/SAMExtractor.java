package brasalor.bioDoer.BioFileFormat.FileSubRegion;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMLineParser;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordCoordinateComparator;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.variant.utils.SAMSequenceDictionaryExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SAMExtractor {

    private final File bedFile;
    private final File samFile;
    private final File outputSamFile;
    private final File tempSamFile;

    public SAMExtractor(File bedFile, File samFile, File outputSamFile) {
        this.bedFile = bedFile;
        this.samFile = samFile;
        this.outputSamFile = outputSamFile;
        // Temp name comes from the output path, e.g. out.sam becomes out.sam.unsorted.sam.
        this.tempSamFile = new File(outputSamFile.getAbsolutePath() + ".unsorted.sam");
    }

    /**
     * Unlike the BAM variant, this writes no index and leaves the unsorted temp file in place.
     */
    public void extractAndIndex() throws IOException {
        IntervalList intervals = readBedFile();
        extractIntervals(intervals);
        sortSamFile(tempSamFile, outputSamFile);
    }

    private IntervalList readBedFile() throws IOException {
        IntervalList intervals = new IntervalList(SAMSequenceDictionaryExtractor.extractDictionary(samFile));
        try (BufferedReader br = new BufferedReader(new FileReader(bedFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
                    continue; // Skip blank, comment, track and browser lines
                }
                String[] fields = line.split("\t");
                String sequence = fields[0];
                // BED starts are 0-based, intervals are 1-based
                int start = Integer.parseInt(fields[1]) + 1;
                int end = Integer.parseInt(fields[2]);
                intervals.add(new Interval(sequence, start, end));
            }
        }
        return intervals;
    }

    private void extractIntervals(IntervalList intervals) throws IOException {
        // Every matching record is held in memory until the whole input has been scanned.
        List<SAMRecord> extractedRecords = new ArrayList<>();
        SAMFileHeader header ;

        // Records are read as plain text lines. The header comes from a separate SamReader, so the
        // file is opened twice.
        try (BufferedReader reader = new BufferedReader(new FileReader(samFile))) {
        	try (SamReader samReader = SamReaderFactory.makeDefault().open(samFile)) {
                header = samReader.getFileHeader(); 
            } 
           
            // The parser resolves reference names against this header's sequence dictionary.
            SAMLineParser parser = new SAMLineParser(header);

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("@")) {
                    continue; // Skip header lines
                }
                SAMRecord record = parser.parseLine(line);
                // Inclusive 1-based overlap test. The break means a record is added at most once,
                // even when it overlaps several intervals.
                for (Interval interval : intervals) {
                    if (record.getReferenceName().equals(interval.getContig()) &&
                            record.getAlignmentStart() <= interval.getEnd() &&
                            record.getAlignmentEnd() >= interval.getStart()) {
                        extractedRecords.add(record);
                        break; // No need to check further intervals
                    }
                }
            }
            // Prints every extracted record to stderr, which can be large.
            System.err.println("extractedRecords:"+extractedRecords);
        }

        // Header keeps the input's sort order. Records go out in input-file order because
        // presorted is true.
        try (SAMFileWriter writer = new SAMFileWriterFactory().makeSAMWriter(header, true, tempSamFile)) {
            for (SAMRecord record : extractedRecords) {
                writer.addAlignment(record);
            }
        }
    }

    /**
     * Every record is held in memory. The sorted result is written to a .temp file and then moved
     * over the target, replacing any existing file.
     */
    private void sortSamFile(File inputSamFile, File sortedSamFile) throws IOException {
        SAMFileHeader header;
        try (SamReader reader = SamReaderFactory.makeDefault().open(inputSamFile)) {
            header = reader.getFileHeader();
        }
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);

        File tempSortedSamFile = new File(sortedSamFile.getAbsolutePath() + ".temp");
        try (SamReader reader = SamReaderFactory.makeDefault().open(inputSamFile);
             SAMFileWriter writer = new SAMFileWriterFactory().makeSAMWriter(header, true, tempSortedSamFile)) {

            SAMRecordIterator iterator = reader.iterator();
            List<SAMRecord> records = new ArrayList<>();
            while (iterator.hasNext()) {
                records.add(iterator.next());
            }

            records.sort(new SAMRecordCoordinateComparator());

            for (SAMRecord record : records) {
                writer.addAlignment(record);
            }
        }
        Files.move(tempSortedSamFile.toPath(), sortedSamFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("Usage: java SAMExtractor <bedFile> <inputSamFile> <outputSamFile>");
            System.exit(1);
        }

        File bedFile = new File(args[0]);
        File inputSamFile = new File(args[1]);
        File outputSamFile = new File(args[2]);

        SAMExtractor extractor = new SAMExtractor(bedFile, inputSamFile, outputSamFile);
        try {
            extractor.extractAndIndex();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
