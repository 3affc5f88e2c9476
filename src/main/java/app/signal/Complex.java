package app.signal;

/**
 * Liczba zespolona
 */
public class Complex {
    /**
     * Część rzeczywista liczby
     * */
    public double real;
    /**
     * Część urojona liczby
     * */
    public double imag;

    /**
     * Zmienne rzeczywiste i urojone przekazane
     * */
    public Complex(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    /**
     * Moduł liczby zespolonej
     * @return Zwraca moduł liczby
     * */
    public double magnitude() {
        // hypot avoids overflow and underflow in the intermediate squares.
        return Math.hypot(real, imag);
    }

    /**
     * Przeskalowanie liczby
     * @param factor - Współczynnik skalowania
     * @return Zwrócenie skalowanej wartości
     * */
    public Complex scale(double factor){
        // Returns a new object and leaves this one unchanged; conjugate does the same.
        return new Complex(real * factor, imag * factor);
    }

    /**
     * Sprzężenie zespolone
     * @return Liczba sprzężona
     * */
    public Complex conjugate(){
        return new Complex(real, -imag);
    }

    /**
     * Konwersja liczby na ciąg znaków
     * @return Konwertowana wartość
     * */
    @Override
    public String toString(){
        // Exact comparisons, so a very small but nonzero part is still printed.
        if (imag == 0) return ""+real;
        if (real == 0) return imag + "i";
        if (imag < 0) return real + " - " + (-imag) + "i";

        return real + " + " + imag + "i";
    }
}
