package cn.m4399.operate.ffmpeg;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects ffmpeg arguments in call order. Options given before input(...) apply to that input,
 * and options after it apply to what follows.
 */
public class CommandBuilder {

    private final List<String> args = new ArrayList<>();

    /**
     * Times go to ffmpeg as milliseconds with an "ms" suffix, e.g. 1500 becomes "1500ms".
     */
    private String formatMillis(long millis) {
        return millis + "ms";
    }

    @NonNull
    public CommandBuilder threads(final int count) {
        args.add("-threads");
        args.add(Integer.toString(count));

        return this;
    }

    /**
     * Set max duration of input.
     *
     * @param millis ms
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder duration(long millis) {
        // Placed before input(...), -t limits how much of that input is read.
        args.add("-t");
        args.add(formatMillis(millis));
        return this;
    }

    /**
     * Convert args to string array
     *
     * @return args array
     */
    @NonNull
    public String[] toArray() {
        // Copies into a new array, so later builder calls do not change an array already returned.
        final String[] array = new String[args.size()];
        args.toArray(array);
        return array;
    }

    /**
     * Set audio codec.
     *
     * @param audioCodec audio codec
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder audioCodec(@NonNull String audioCodec) {
        args.add("-acodec");
        args.add(audioCodec);
        return this;
    }

    /**
     * Overwrite output videos without asking.
     *
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder overwrite() {
        args.add("-y");
        return this;
    }

    /**
     * Set start time of input.
     *
     * @param startTime start time
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder startTime(long startTime) {
        // Placed before input(...), -ss seeks the input. Placed after it, frames are decoded and
        // dropped up to that time.
        args.add("-ss");
        args.add(formatMillis(startTime));
        return this;
    }

    @NonNull
    public CommandBuilder keyFrames(@NonNull String value) {
        args.add("-force_key_frames");
        args.add(value);
        return this;
    }

    @NonNull
    public CommandBuilder input(@NonNull String input) {
        args.add("-i");
        args.add(input);
        return this;
    }

    /**
     * Add a raw ffmpeg argument.
     *
     * @param rawArg raw ffmpeg argument.
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder addRaw(@NonNull String rawArg) {
        // Added as a single token with no splitting, so a value containing spaces stays one
        // argument.
        args.add(rawArg);
        return this;
    }

    /**
     * Set video codec.
     *
     * @param videoCodec video codec
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder videoCodec(@NonNull String videoCodec) {
        args.add("-vcodec");
        args.add(videoCodec);
        return this;
    }

    /**
     * Set video sync method.
     *
     * @return ffmpeg command builder
     */
    @NonNull
    public CommandBuilder vsync(@NonNull String value) {
        args.add("-vsync");
        args.add(value);
        return this;
    }
}
