/*
 * Puente de Viper. VistaWeb lo inyecta al inicio de cada documento del sitio, antes que los guiones
 * de la página. La página le habla a la app por window.__viperNativo (PuenteJs); la app le habla a la
 * página llamando window.__viperXxx(...). Mientras la página no ponga su propia función, la de aquí
 * reparte el evento "viper:xxx" en window (detail = los argumentos), así ningún aviso de la app se
 * pierde ni truena aunque el guion de la página cargue después.
 * __viperEstado queda para la página: sin ella, el sondeo de la app recibe "sin __viperEstado".
 */
(function () {
  'use strict';
  if (window.__viperPuente) return;   // ya corrió en este documento
  window.__viperPuente = true;

  ['Despierta', 'Renovar', 'Ubicacion', 'UbicacionEstado', 'UbicacionPermiso', 'Actualizacion']
    .forEach(function (nombre) {
      var clave = '__viper' + nombre;
      if (typeof window[clave] === 'function') return;
      window[clave] = function () {
        var evento = 'viper:' + nombre.toLowerCase();
        window.dispatchEvent(new CustomEvent(evento, { detail: Array.prototype.slice.call(arguments) }));
      };
    });
})();
