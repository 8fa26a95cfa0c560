/**
 * Steps a frame index through a sequence of length frames, one step per delay ticks, and picks
 * what happens past either end from the low mode bits. setup or setAnimation loads a sequence;
 * advance then runs once per tick and returns true once the animation is finished.
 */
public class Animation {
    public int x, y, frameBase, length, position, delay, delayCounter, mode, 
    step, repeatCounter, sheet, cycles;
    public int tick = 0;

    public boolean advance() {
        if (length == 0) {
            return true;
        }
        // setup starts this at delay, so the first step happens on call delay + 1.
        if (delayCounter > 0) {
            --delayCounter;
            return false;
        }
        // A non-negative repeatCounter caps the steps left; at 0 the frame freezes and advance
        // keeps returning false.
        if (repeatCounter >= 0) {
            if (repeatCounter == 0) {
                return false;
            }
            --repeatCounter;
        }
        delayCounter = delay;
        position += step;
        if (position >= 0 && position < length) {
            return false;
        }
        switch (mode & 7) {
            case 0: return true;
            case 1: if (position < 0)
                position = length - 1;
            else
                position = 0;
            break;
            // Steps back onto the end frame and freezes there.
            case 2: position -= step;
            repeatCounter = 0;
            break;
            case 3: position = 0;
            repeatCounter = 0;
            break;
            // With cycles 2, the first end restarts the pass and the second returns true.
            case 4: if (--cycles < 1) {
                return true;
            }
            if (position < 0) {
                position = length - 1;
            }
            else {
                position = 0;
            }
            break;
            // Bounces: length 4, step 1 turns position 4 into 2 and step into -1.
            case 5: position -= step * 2;
            step = -step;
            break;
            // Like case 4, but the last pass freezes on the end frame instead of finishing.
            case 7: if (--cycles < 1) {
                position -= step;
                repeatCounter = 0;
            } else {
                if (position < 0) {
                    position = length - 1;
                }
                else {
                    position = 0;
                }
            }
            break;
        }
        return false;
    }

    /**
     * cycles and tick are left as they were.
     */
    public final void setup(int newX, int newY, int newFrameBase, int newLength, int newDelay, int newMode) {
        x = newX;
        y = newY;
        frameBase = newFrameBase;
        length = newLength;
        position = 0;
        delay = newDelay;
        delayCounter = newDelay;
        mode = newMode;
        // bit 0x20: play through once without repeating
        repeatCounter = ((newMode & 0x20) == 0) ? (-1) : newLength;
        // Bits 8..11 pick the sprite sheet, so mode 0x305 gives sheet 3 and end mode 5.
        sheet = (newMode >> 8) & 15;
        // bit 0x10: play backwards from the last frame
        if ((newMode & 0x10) == 0) {
            step = 1;
        } else {
            step = -1;
            position = length - 1;
        }
    }

    public final void setAnimation(int newFrameBase, int newLength, int newDelay, int newMode) {
        setup(x, y, newFrameBase, newLength, newDelay, newMode);
    }

}
