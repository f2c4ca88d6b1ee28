/* Viper: guion mínimo del sitio de pruebas. */
window.viperListo=true;
