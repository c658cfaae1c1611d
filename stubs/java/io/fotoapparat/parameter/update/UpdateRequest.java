package io.fotoapparat.parameter.update;

import io.fotoapparat.parameter.selector.SelectorFunction;

/**
 * Stand-in for Fotoapparat 1.x's request to change settings of a running camera.
 */
public class UpdateRequest {
    public final SelectorFunction flash;

    private UpdateRequest(SelectorFunction flash) {
        this.flash = flash;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private SelectorFunction flash;

        public Builder flash(SelectorFunction selector) {
            this.flash = selector;
            return this;
        }

        public UpdateRequest build() {
            return new UpdateRequest(flash);
        }
    }
}
